/*
 * Draws the password-change screen and forwards every user action to the caller, never changing
 * the screen state itself. The caller passes in the field values, per-field errors, loading flag
 * and end-of-flow alert through State, then receives typed text and submits through the event
 * callback. One-off results come back through the effects flow: an error message is kept in local
 * state and shown above the fields, and a navigation effect is passed on to navigateTo. The back
 * arrow and the final alert dialog also call navigateTo directly, both with Destination.Back.
 */
package it.galvotec.havanaecom.auth.editpassword

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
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
 * The caller owns the State: the field values, error ids, loadingState and endAlertText are only
 * read here. Every edit or tap is turned into an Event or a Destination and handed back through
 * the two callbacks.
 */
@Composable
fun EditPasswordUI(
    modifier: Modifier = Modifier,
    state: EditPasswordContract.State,
    effects: SharedFlow<EditPasswordContract.Effect>,
    event: (EditPasswordContract.Event) -> Unit,
    navigateTo: (EditPasswordContract.Destination) -> Unit
) {
    // Kept with remember, not rememberSaveable, so the message is lost when the activity is
    // recreated. Only the MessageError effect sets it; each submit clears it.
    var generalError: String? by remember { mutableStateOf(value = null) }
    // The context is used to resolve string ids outside composition, in the effect handler, and to
    // build the Coil image request.
    val context: Context = LocalContext.current
    val density = LocalDensity.current
    // This focus manager is used by the back button and by submit, which both pass force = true
    // when clearing focus.
    val focusManager: FocusManager = LocalFocusManager.current

    // The logo provider supplies a drawable resource id for painterResource. The app config
    // decides whether a login background image exists.
    val logo = LocalLogoProvider.current
    val config = LocalAppConfig.current

    // Each effect taken from the flow is handled here. A MessageError only updates local state,
    // while a NavigateTo is passed straight to the caller.
    effects.collectInLaunchedEffect { effect ->
        when (effect) {
            is EditPasswordContract.Effect.MessageError -> {
                // The message is chosen in this order: the string resource when resMessage is set,
                // else strMessage, else the generic general_error text. For example, resMessage =
                // null and strMessage = "Timeout" shows "Timeout". If both are null, the generic
                // string is shown.
                generalError = effect.resMessage?.let { context.getString(it) }
                    ?: effect.strMessage ?: context.getString(R.string.general_error)
            }

            is EditPasswordContract.Effect.NavigateTo -> {
                // Navigation from an effect goes through the same callback as the back arrow and
                // the dialog, so the caller handles every destination in one place.
                navigateTo(effect.destination)
            }
        }
    }

    // This surface colour sits behind everything, so it fills any area that the optional
    // background image leaves uncovered.
    val backgroundColor = havanaColors.surface.surfaceColorAtElevation(elevation = 2.dp)

    // The Box stacks its children in order: the background image first, then the scrolling content
    // over it, then the alert dialog when one is needed.
    Box(
        modifier = modifier
            .background(color = backgroundColor)
            .imePadding(),
        propagateMinConstraints = false,
        contentAlignment = Alignment.TopStart
    ) {
        // The background image is drawn only when a login setting exists in the config. Its cache
        // flag switches Coil's disk cache on or off for that request. FillHeight scales the image
        // to the full height, so its width may be cropped or may not fill the screen.
        config.ui.auth.login?.let { loginSetting ->
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(loginSetting.backgroundImg)
                    .diskCachePolicy(if (loginSetting.cache) CachePolicy.ENABLED else CachePolicy.DISABLED)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillHeight
            )
        }

        // Vertical scrolling keeps the fields and the button reachable when the keyboard takes
        // space. animateContentSize smooths the height change when error texts appear or
        // disappear.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .animateContentSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 42.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The logo is a drawable resource from LocalLogoProvider, drawn at half the column
            // width with rounded corners.
            Image(
                painter = painterResource(id = logo),
                contentDescription = null,
                modifier = Modifier
                    .align(alignment = Alignment.CenterHorizontally)
                    .fillMaxWidth(0.5f)
                    .padding(horizontal = 24.dp)
                    .clip(shape = RoundedCornerShape(24.dp)),
                contentScale = ContentScale.FillWidth
            )
            // The row puts the back arrow on the left and a spacer of the same measured width on
            // the right, so the weighted title is centred on the screen and not just in the space
            // left after the arrow.
            Row(
                modifier = Modifier.padding(top = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ){
                // iconSize starts at 0.dp, so on the first frame the spacer has no width. It is
                // corrected once onSizeChanged reports the button's size.
                var iconSize by remember { mutableStateOf(0.dp) }
                IconButton(
                    modifier = Modifier
                        .padding(4.dp)
                        .onSizeChanged {
                            // onSizeChanged reports pixels, so the density converts them to dp.
                            // For example, 120 px at density 2.5 gives an iconSize of 48.dp.
                            iconSize = with(density) { it.width.toDp() }
                        },
                    onClick = {
                        focusManager.clearFocus(true)
                        navigateTo(EditPasswordContract.Destination.Back)
                    }
                ) {
                    Icon(
                        imageVector = Icons.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
                Text(
                    modifier = Modifier.weight(1f),
                    text = stringResource(id = R.string.edit_password_title),
                    textAlign = TextAlign.Center,
                    style = havanaTypography.headlineLarge
                )
                // This spacer balances the arrow button's width; without it the title would sit
                // off-centre to the right.
                Spacer(Modifier.width(iconSize))
            }
            Text(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .align(alignment = Alignment.CenterHorizontally),
                text = stringResource(id = R.string.edit_password_sub_title),
                textAlign = TextAlign.Center,
                style = havanaTypography.bodyLarge
            )
            // The inner column holds the general error, both fields with their own error lines,
            // and the submit button, all centred horizontally.
            Column(
                modifier = Modifier
                    .padding(vertical = 24.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The general error appears only after a MessageError effect and disappears again
                // on the next submit.
                generalError?.let { error ->
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = error,
                        color = havanaColors.error,
                        textAlign = TextAlign.Center
                    )
                }

                // Whether the old password is shown is local UI state. It is kept with remember
                // and is separate from the contract State, so it resets when the activity is
                // recreated.
                var passwordVisibility by remember { mutableStateOf(value = false) }
                // This reads the same composition local as focusManager above. It is used only for
                // the Next keyboard action.
                val passwordFocusManager = LocalFocusManager.current
                // The field displays state.oldPassword.value. Typed text therefore appears only
                // after the OnValueChange event has been handled and the new value comes back in
                // state. A non-null isInError marks the field in red.
                OutlinedTextField(
                    value = state.oldPassword.value,
                    onValueChange = { value: String ->
                        event(EditPasswordContract.Event.OnValueChange(EditPasswordContract.Fields.OldPassword, value))
                    },
                    label = {
                        Text(
                            text = stringResource(id = R.string.edit_password_old_password)
                        )
                    },
                    leadingIcon = {
                        IconButton(
                            modifier = Modifier.padding(end = 4.dp),
                            onClick = {
                                passwordVisibility = !passwordVisibility
                            }
                        ) {
                            // The icon shows the action the next tap will take: VisibilityOff
                            // while the text is readable, Visibility while it is masked.
                            Icon(
                                imageVector = if (passwordVisibility) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = null
                            )
                        }
                    },
                    isError = state.oldPassword.isInError != null,
                    visualTransformation = if (passwordVisibility) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions.Default.copy(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = {
                            passwordFocusManager.moveFocus(FocusDirection.Down)
                        }
                    ),
                    singleLine = false,
                    shape = havanaShape.large,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        errorContainerColor = Color.Transparent
                    ),
                    modifier = Modifier
                )

                // isInError holds a string resource id, and it is resolved with stringResource as
                // a red line under the field.
                state.oldPassword.isInError?.let { errorMessage ->
                    Text(
                        text = stringResource(id = errorMessage),
                        color = havanaColors.error
                    )
                }

                // confirmPasswordVisibility controls the new-password field below, on its own and
                // apart from the old-password toggle.
                var confirmPasswordVisibility by remember { mutableStateOf(value = false) }
                // Like passwordFocusManager, this is the same focus manager from the composition
                // local.
                val confirmPasswordFocusManager = LocalFocusManager.current
                // This field works like the old-password field but sends Fields.NewPassword. Its
                // Next action clears focus instead of moving it, which ends keyboard input at the
                // last field.
                OutlinedTextField(
                    value = state.newPassword.value,
                    onValueChange = { value: String ->
                        event(EditPasswordContract.Event.OnValueChange(EditPasswordContract.Fields.NewPassword, value))
                    },
                    label = {
                        Text(
                            text = stringResource(id = R.string.edit_password_new_password)
                        )
                    },
                    leadingIcon = {
                        IconButton(
                            modifier = Modifier.padding(end = 4.dp),
                            onClick = {
                                confirmPasswordVisibility = !confirmPasswordVisibility
                            }
                        ) {
                            Icon(
                                imageVector = if (confirmPasswordVisibility) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = null
                            )
                        }
                    },
                    isError = state.newPassword.isInError != null,
                    visualTransformation = if (confirmPasswordVisibility) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions.Default.copy(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = {
                            confirmPasswordFocusManager.clearFocus()
                        }
                    ),
                    singleLine = false,
                    shape = havanaShape.large,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        errorContainerColor = Color.Transparent
                    ),
                    modifier = Modifier
                )

                // The new password's error id is shown the same way as the old password's error,
                // directly under its field.
                state.newPassword.isInError?.let { errorMessage ->
                    Text(
                        text = stringResource(id = errorMessage),
                        color = havanaColors.error
                    )
                }
                // Submit clears focus first, then clears the old general error so a stale message
                // never stays next to a fresh result, and only then sends Submit. While
                // loadingState is true the button is disabled, so repeated taps cannot send a
                // second Submit.
                Button(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(24.dp)
                        .fillMaxWidth(),
                    onClick = {
                        focusManager.clearFocus(true)
                        generalError = null
                        event(EditPasswordContract.Event.Submit)
                    },
                    enabled = !state.loadingState,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = havanaColors.primary,
                        contentColor = havanaColors.onPrimary,
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                ) {
                    // The 24dp spacer on the left mirrors the 24dp progress indicator on the
                    // right. This keeps the weighted label centred while loading.
                    if (state.loadingState) {
                        Spacer(Modifier.size(24.dp))
                    }
                    Text(
                        modifier = Modifier
                            .padding(4.dp)
                            .weight(1f),
                        text = stringResource(id = R.string.edit_password_submit_btn),
                        textAlign = TextAlign.Center,
                        style = havanaTypography.titleMedium
                    )
                    // The indicator is shown only during loading, together with the leading spacer
                    // added above.
                    if (state.loadingState) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(24.dp)
                        )
                    }
                }
            }
        }

        // The dialog stays on screen for as long as endAlertText is non-null. Nothing in this
        // composable resets endAlertText; it leaves the screen only through navigation.
        if (state.endAlertText != null)
            // Dismissing the dialog and pressing its button both navigate Back. The non-null
            // assertion in the text slot is reached only after the null check above.
            AlertDialog(
                onDismissRequest = { navigateTo(EditPasswordContract.Destination.Back) },
                confirmButton = {
                    Button(
                        onClick = {
                            navigateTo(EditPasswordContract.Destination.Back)
                        }
                    ) {
                        Text(text = "OK")
                    }
                },
                modifier = Modifier,
                text = {
                    Text(text = stringResource(id = state.endAlertText!!))
                }
            )
    }
}

/**
 * The preview is registered with a white background so its rendering is visible in the IDE.
 */
@Preview(showBackground = true)
@Composable
fun DeleteAccountUIPreview() {
    // MaterialTheme is given an empty content lambda, so nothing of the edit-password screen is
    // drawn in this preview.
    MaterialTheme {
    }
}
