/*
 * Draws the login screen and turns what the user types into a single Submit event. Taps on the
 * back button, the forgot-password link and the registration button are passed out through
 * navigateTo. Replies come back as effects on a shared flow, and each effect either sets the error
 * text, toggles the loading state or forwards a navigation destination. The screen keeps its error
 * text, loading flag, field values and layout measurements in remembered state. The view model
 * only hears about the fields on a valid submit.
 */
package it.galvotec.havanaecom.auth.login

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.PlatformImeOptions
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaShape
import it.galvotec.havanaecom.designsystem.theme.havanaTypography
import it.galvotec.havanaecom.designsystem.utils.collectInLaunchedEffect
import it.galvotec.havanaecom.designsystem.utils.surfaceColorAtElevation
import it.galvotec.havanaecom.model.system.config.LocalAppConfig
import it.galvotec.havanaecom.model.system.config.LocalLogoProvider
import kotlinx.coroutines.flow.SharedFlow

/**
 * Renders the form and reports user intent in two ways. Form data goes to event, and screen
 * changes go to navigateTo. The effect flow is the only input that can show the spinner or move
 * the screen without a tap. isRootView decides whether the back button is drawn.
 */
@Composable
fun LoginUI(
    modifier: Modifier = Modifier,
    isRootView: Boolean = true,
    event: (LoginContract.Event) -> Unit,
    effect: SharedFlow<LoginContract.Effect>,
    navigateTo: (LoginNavigationDestination) -> Unit,
) {

    // A null value hides the error line entirely. It is written both by MessageError effects and
    // by the local empty-field checks in the submit button, and a valid submit resets it to null.
    var generalError by remember { mutableStateOf<String?>(null) }
    // Drives two things at once: the submit button is disabled, and a spinner appears inside it.
    // Only the ShowLoading and HideLoading effects change it.
    var showLoading by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    val logoRes = LocalLogoProvider.current
    val config = LocalAppConfig.current
    // Each effect is matched against exactly one of four cases. Two of them only change local
    // state, so the screen recomposes, while NavigateTo hands its destination straight to the
    // caller.
    effect.collectInLaunchedEffect {
        when (it) {
            is LoginContract.Effect.MessageError -> {
                // Picks the message in a fixed order: a string resource id first, then a raw
                // string, then the generic general_error text. For example, an effect with
                // resMessage null and strMessage "Timeout" shows "Timeout". An effect with both
                // null shows general_error.
                generalError =
                    it.resMessage?.let { res -> context.getString(res) }
                        ?: it.strMessage
                        ?: context.getString(R.string.general_error)
            }
            is LoginContract.Effect.NavigateTo -> navigateTo(it.destination)
            // Re-enables the submit button and removes the spinner.
            LoginContract.Effect.HideLoading -> {
                showLoading = false
            }
            // Disables the submit button so repeated taps send no further Submit events until
            // HideLoading arrives.
            LoginContract.Effect.ShowLoading -> {
                showLoading = true
            }
        }
    }
    val density = LocalDensity.current
    // The typed values live only in this composable. They leave it only through the Submit event.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Box stacks its children, so the optional background image is drawn first and the form column
    // sits on top of it. The tinted surface shows through wherever there is no image.
    Box(
        modifier = modifier
            .background(havanaColors.surface.surfaceColorAtElevation(1.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // When the app config has no login section, no background image is drawn. When it has one,
        // its cache flag decides whether the image may be stored in the disk cache.
        config.ui.auth.login?.let {
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(it.backgroundImg)
                    .diskCachePolicy(if (it.cache) CachePolicy.ENABLED else CachePolicy.DISABLED)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize(),
                contentScale = ContentScale.FillHeight
            )
        }
        // Vertical scrolling plus imePadding keep the lower fields and buttons reachable when the
        // soft keyboard takes screen space. animateContentSize smooths the height change when the
        // error line appears or disappears.
        Column(
            modifier = Modifier
                .animateContentSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 42.dp)
                .imePadding(),
        ) {
            // The logo comes from the app-wide logo provider rather than a fixed resource, so each
            // configuration can show its own. It takes half the width, with rounded corners.
            Image(
                painter = painterResource(logoRes),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .fillMaxWidth(0.5f)
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(24.dp)),
                contentScale = ContentScale.FillWidth
            )
            // Title row: an optional back button on the left, the centered title, and a matching
            // spacer on the right.
            Row(
                modifier = Modifier.padding(top = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Starts at 0 dp, so when the back button is absent the trailing spacer takes no
                // room.
                var iconSize by remember { mutableStateOf(0.dp) }
                // The back button is only drawn when isRootView is true. Its click forces focus
                // away before leaving, so no text field keeps the keyboard open across navigation.
                if (isRootView) {
                    IconButton(
                        onClick = {
                            focusManager.clearFocus(true)
                            navigateTo(LoginNavigationDestination.Back)
                        },
                        modifier = Modifier
                            .padding(4.dp)
                            .onSizeChanged {
                                // The measured size is in pixels and must be turned into dp for
                                // the spacer. For example, 96 px at density 2.0 becomes 48 dp.
                                iconSize = with(density) { it.width.toDp() }
                            },
                        content = ComposableSingletonsLoginUIKt.backArrowIcon
                    )
                }
                // weight(1f) gives the title all width left between the button and the spacer.
                Text(
                    text = stringResource(R.string.login_title),
                    modifier = Modifier
                        .weight(1f),
                    textAlign = TextAlign.Center,
                    style = havanaTypography.headlineLarge,
                )
                // Mirrors the back button width so the title stays centered
                Spacer(Modifier.width(iconSize))
            }
            Column(
                modifier = Modifier
                    .padding(top = 24.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Shown above the fields only while generalError is non-null.
                generalError?.let {
                    Text(
                        text = it,
                        modifier = Modifier
                            .fillMaxWidth(),
                        color = havanaColors.error,
                        textAlign = TextAlign.Center
                    )
                }
                // The keyboard's Next action on the email field moves focus down to the password
                // field.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 12.dp)
                        .fillMaxWidth(),
                    label = ComposableSingletonsLoginUIKt.emailLabel,
                    leadingIcon = ComposableSingletonsLoginUIKt.emailIcon,
                    keyboardOptions = KeyboardOptions.Default.copy(
                        autoCorrectEnabled = true,
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = {
                        focusManager.moveFocus(FocusDirection.Down)
                    }),
                    shape = havanaShape.large,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        errorContainerColor = Color.Transparent,
                    )
                )
                // Starts hidden on each new composition of this block. The leading icon button
                // flips it, switching between masked and plain text.
                var passwordVisibility by remember { mutableStateOf(false) }
                // The keyboard's Next action here only drops focus; it does not submit the form.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 12.dp)
                        .fillMaxWidth(),
                    label = ComposableSingletonsLoginUIKt.passwordLabel,
                    leadingIcon = {
                        IconButton(
                            onClick = { passwordVisibility = !passwordVisibility },
                            modifier = Modifier.padding(end = 4.dp),
                            content = ComposableSingletonsLoginUIKt.passwordIcon
                        )
                    },
                    visualTransformation = if (passwordVisibility) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions.Default.copy(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Next,
                        platformImeOptions = PlatformImeOptions()
                    ),
                    keyboardActions = KeyboardActions(onNext = {
                        focusManager.clearFocus()
                    }),
                    shape = havanaShape.large,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        errorContainerColor = Color.Transparent,
                    )
                )
                // The link leads to the forgot-password screen through navigateTo.
                Text(
                    text = stringResource(R.string.login_forgotten_password),
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(vertical = 12.dp)
                        .clickable(
                            onClick = {
                                navigateTo(LoginNavigationDestination.ForgotPassword)
                            }
                        ),
                    color = havanaColors.onBackground,
                    style = havanaTypography.bodyMedium
                )
                Button(
                    onClick = {
                        focusManager.clearFocus(true)
                        if (email.isEmpty()) {
                            generalError = "il campo email è vuoto"
                        } else if (password.isEmpty()) {
                            generalError = "il campo password è vuoto"
                        } else {
                            generalError = null
                            event(LoginContract.Event.Submit(email, password))
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(horizontal = 24.dp)
                        .fillMaxWidth(),
                    enabled = !showLoading,
                    elevation = ButtonDefaults.buttonElevation(0.dp),
                ) {
                    // A 24 dp spacer on the left balances the 24 dp spinner on the right, so the
                    // weighted label stays centered while loading.
                    if (showLoading) {
                        Spacer(Modifier.size(24.dp))
                    }
                    Text(
                        text = stringResource(R.string.login_submit),
                        modifier = Modifier
                            .padding(4.dp)
                            .weight(1f),
                        textAlign = TextAlign.Center,
                        style = havanaTypography.titleMedium
                    )
                    // Appears at the end of the button only while loading.
                    if (showLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                        )
                    }
                }
                // The first label is plain text. The second is bold and in the primary color, with
                // a space added on each side.
                Text(
                    text = buildAnnotatedString {
                        append(stringResource(R.string.login_registration_label1))
                        withStyle(
                            SpanStyle(
                                color = havanaColors.primary,
                                fontWeight = FontWeight.Bold
                            )
                        ) {
                            append(" ${stringResource(R.string.login_registration_label2)} ")
                        }
                    },
                    modifier = Modifier.padding(top = 24.dp)
                )
                // Clears focus, forcing it away, before navigating to registration, just as the
                // back button does. It draws as an outlined button, with a primary border and text
                // on the surface color.
                Button(
                    onClick = {
                        focusManager.clearFocus(true)
                        navigateTo(LoginNavigationDestination.Registration)
                    },
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(horizontal = 24.dp, vertical = 3.dp)
                        .fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = havanaColors.surface,
                        contentColor = havanaColors.primary
                    ),
                    elevation = ButtonDefaults.buttonElevation(0.dp),
                    border = BorderStroke(2.dp, havanaColors.primary),
                    content = ComposableSingletonsLoginUIKt.registrationButtonText
                )
            }
        }
    }
}

/**
 * Preview of the content in both light and dark themes, wrapped in a plain MaterialTheme.
 */
@PreviewLightDark
@Composable
fun LoginUIPreview() {
    MaterialTheme(content = ComposableSingletonsLoginUIKt.preview)
}
