/*
 * Draws the registration form and wires it to an outside state holder: field values, the privacy
 * choice and the loading flag are read from state, and every edit, privacy tap or submit goes back
 * out as an event. Replies come back as one-shot effects collected in a launched effect, which
 * fill local error texts, navigate directly, or raise a success dialog. The error texts are the
 * only form state held here; the submit button clears them before sending Submit, so the effects
 * that follow repopulate them from scratch. Closing the success dialog either way sends the user
 * to the login destination.
 */
package it.galvotec.havanaecom.auth.registration

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaShape
import it.galvotec.havanaecom.designsystem.theme.havanaTypography
import it.galvotec.havanaecom.designsystem.utils.collectInLaunchedEffect
import it.galvotec.havanaecom.designsystem.utils.surfaceColorAtElevation
import it.galvotec.havanaecom.model.log.logV
import it.galvotec.havanaecom.model.system.config.LocalAppConfig
import it.galvotec.havanaecom.model.system.config.LocalLogoProvider
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Stateless toward the form data: it never changes state itself, so a field only shows typed text
 * once the caller hands back a new state containing it, and navigation is left to navigateTo for
 * both effects and direct taps.
 */
@Composable
fun RegistrationUI(
    modifier: Modifier = Modifier,
    state: RegistrationContract.State,
    effects: SharedFlow<RegistrationContract.Effect>,
    event: (RegistrationContract.Event) -> Unit,
    navigateTo: (dest: RegistrationContract.Destination) -> Unit
) {
    // These error texts live only in this composable. They are set by the effect collector below
    // and the field errors are cleared on each submit. Each one is rendered under its field when it
    // is non-null.
    var generalError by remember { mutableStateOf<String?>(null) }
    var emailIsError: String? by remember { mutableStateOf(null) }
    var passwordIsError: String? by remember { mutableStateOf(null) }
    var privacyIsError: String? by remember { mutableStateOf(null) }
    var nameIsError: String? by remember { mutableStateOf(null) }
    var surnameIsError: String? by remember { mutableStateOf(null) }
    var confirmPasswordIsError: String? by remember { mutableStateOf(null) }
    // Set only by the OnSubmit effect and reset only by the dialog's two close paths, both of
    // which also navigate to Login.
    var showSubmitAlert by remember { mutableStateOf(false) }
    // Needed only to convert the back button's measured pixel width into dp for the mirroring
    // spacer.
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    // Supplies the privacy URL opened by the policy text; the logo provider below yields a
    // drawable resource id that painterResource loads.
    val appConfig = LocalAppConfig.current
    val logoResId = LocalLogoProvider.current

    // Collected for as long as this composable stays in composition, so an effect emitted while no
    // one is collecting is not seen here. For MessageError the text is resMessage resolved through
    // getString when it is non-null, otherwise strMessage, and the general_error string only when
    // both are null.
    effects.collectInLaunchedEffect { effect ->
        when (effect) {
            is RegistrationContract.Effect.MessageError -> generalError =
                effect.resMessage?.let(context::getString) ?: effect.strMessage
                        ?: context.getString(R.string.general_error)

            is RegistrationContract.Effect.FieldError -> {
                // Each field error arrives as a string resource id and is resolved right away; the
                // else branch drops any field type without a branch, so an error for it is never
                // shown.
                when (effect.field) {
                    RegistrationContract.FieldType.EMAIL -> emailIsError = context.getString(effect.error)
                    RegistrationContract.FieldType.PASSWORD -> passwordIsError = context.getString(effect.error)
                    RegistrationContract.FieldType.PRIVACY -> privacyIsError = context.getString(effect.error)
                    RegistrationContract.FieldType.NAME -> nameIsError = context.getString(effect.error)
                    RegistrationContract.FieldType.SURNAME -> surnameIsError = context.getString(effect.error)
                    RegistrationContract.FieldType.CONFIRM_PASSWORD -> confirmPasswordIsError =
                        context.getString(effect.error)

                    else -> Unit
                }
            }

            is RegistrationContract.Effect.NavigateTo -> navigateTo(effect.destination)
            // Only opens the dialog; the move to Login waits until the user closes it.
            RegistrationContract.Effect.OnSubmit -> showSubmitAlert = true
        }
    }
    // Whether each password field shows plain text; held only here and toggled by tapping that
    // field's lock icon, so the two fields toggle on their own.
    var passwordVisibility by remember { mutableStateOf(false) }
    var confirmPasswordVisibility by remember { mutableStateOf(false) }
    // Starts at 0 dp, so on the first frame the spacer has no width and the title sits off-centre
    // until onSizeChanged reports the button's width.
    var backIconSize by remember {
        mutableStateOf(0.dp)
    }
    // imePadding comes before verticalScroll so the scroll viewport shrinks when the keyboard
    // opens and lower fields can still be reached. The padding after verticalScroll lands inside
    // the scrolled content, and animateContentSize smooths the height change when error lines
    // appear or vanish.
    Column(
        modifier = modifier
            .background(havanaColors.surface.surfaceColorAtElevation(2.dp))
            .imePadding()
            .animateContentSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 42.dp),
    ) {
        // Decorative logo at half the screen width with rounded corners; contentDescription is
        // null so accessibility services skip it.
        Image(
            painter = painterResource(logoResId),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth(.5f)
                .padding(horizontal = 24.dp)
                .clip(RoundedCornerShape(24.dp)),
            contentScale = ContentScale.FillWidth
        )
        Row(
            modifier = Modifier.padding(top = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clearFocus(true) forces the focused field to give up focus, closing the keyboard
            // before the back destination is sent.
            IconButton(
                onClick = {
                    focusManager.clearFocus(true)
                    navigateTo(RegistrationContract.Destination.Back)
                }, modifier = Modifier
                    .padding(4.dp)
                    // the spacer on the other side mirrors the back button width to keep the title centered
                    .onSizeChanged { size ->
                        backIconSize = with(density) {
                            // onSizeChanged reports pixels; for example a width of 96 px at
                            // density 2.0 becomes 48 dp, which the spacer then copies.
                            size.width.toDp()
                        }
                    }
            ) { Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null) }
            // weight(1f) gives the title all width left between button and spacer, so equal side
            // widths keep the text centred.
            Text(
                text = stringResource(R.string.registration_title),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = havanaTypography.headlineLarge
            )
            // Mirrors the back button so the weighted title is centred on the screen rather than
            // in the space to the button's right.
            Spacer(modifier = Modifier.width(backIconSize))
        }
        Text(
            text = stringResource(R.string.registration_subtitle),
            modifier = Modifier
                .padding(top = 6.dp)
                .align(Alignment.CenterHorizontally),
            textAlign = TextAlign.Center,
            style = havanaTypography.bodyLarge
        )
        Column(
            modifier = Modifier
                .padding(vertical = 12.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A general error is shown above the form until the next submit clears it.
            generalError?.let {
                Text(
                    text = it, color = havanaColors.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Each text field follows the same pattern: value from state, every keystroke sent as
            // OnValueChange with its FieldType, and the red error outline driven by the matching
            // local error text.
            OutlinedTextField(
                value = state.name,
                onValueChange = { value ->
                    event(
                        RegistrationContract.Event.OnValueChange(
                            RegistrationContract.FieldType.NAME,
                            value
                        )
                    )
                },
                modifier = Modifier,
                label = { Text(text = stringResource(R.string.registration_name_label)) },
                leadingIcon = { Icon(imageVector = Icons.Default.Person, contentDescription = null) },
                keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                isError = nameIsError != null,
                singleLine = false,
                shape = havanaShape.large,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    errorContainerColor = Color.Transparent,
                )
            )
            // The same error variable drives both the field's isError outline and this line, so
            // both appear and disappear together.
            nameIsError?.let { Text(text = it, color = havanaColors.error) }
            OutlinedTextField(
                value = state.surname,
                onValueChange = { value ->
                    event(
                        RegistrationContract.Event.OnValueChange(
                            RegistrationContract.FieldType.SURNAME,
                            value
                        )
                    )
                },
                modifier = Modifier,
                label = { Text(text = stringResource(R.string.registration_surname_label)) },
                leadingIcon = { Icon(imageVector = Icons.Default.Person, contentDescription = null) },
                keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                isError = surnameIsError != null,
                singleLine = false,
                shape = havanaShape.large,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    errorContainerColor = Color.Transparent,
                )
            )
            surnameIsError?.let { Text(text = it, color = havanaColors.error) }
            // KeyboardType.Email only picks a keyboard layout; checking the address is left to
            // whatever handles the events.
            OutlinedTextField(
                value = state.email,
                onValueChange = { value ->
                    event(
                        RegistrationContract.Event.OnValueChange(
                            RegistrationContract.FieldType.EMAIL,
                            value
                        )
                    )
                },
                modifier = Modifier,
                label = { Text(text = stringResource(R.string.registration_email_label)) },
                leadingIcon = { Icon(imageVector = Icons.Default.Email, contentDescription = null) },
                keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                isError = emailIsError != null,
                singleLine = false,
                shape = havanaShape.large,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    errorContainerColor = Color.Transparent,
                )
            )
            emailIsError?.let { Text(text = it, color = havanaColors.error) }
            // The leading lock icon doubles as the show or hide toggle; autocorrect is off so the
            // keyboard does not suggest or alter password text.
            OutlinedTextField(
                value = state.password, onValueChange = { password ->
                    event(
                        RegistrationContract.Event.OnValueChange(
                            RegistrationContract.FieldType.PASSWORD,
                            password
                        )
                    )
                },
                modifier = Modifier,
                label = { Text(text = stringResource(R.string.registration_password_label)) },
                leadingIcon = {
                    IconButton(
                        onClick = { passwordVisibility = !passwordVisibility },
                        modifier = Modifier.padding(end = 4.dp)
                    ) { Icon(imageVector = Icons.Default.Lock, contentDescription = null) }
                },
                visualTransformation =
                    if (passwordVisibility) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions =
                    KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                isError = passwordIsError != null,
                singleLine = false,
                shape = havanaShape.large,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    errorContainerColor = Color.Transparent,
                )
            )
            passwordIsError?.let { Text(text = it, color = havanaColors.error) }
            // The last text field: its Next action clears focus to close the keyboard instead of
            // moving on, and does not submit the form.
            OutlinedTextField(
                value = state.confirmPassword, onValueChange = { confirmPassword ->
                    event(
                        RegistrationContract.Event.OnValueChange(
                            RegistrationContract.FieldType.CONFIRM_PASSWORD,
                            confirmPassword
                        )
                    )
                },
                modifier = Modifier,
                label = { Text(text = stringResource(R.string.registration_confirm_password_label)) },
                leadingIcon = {
                    IconButton(
                        onClick = { confirmPasswordVisibility = !confirmPasswordVisibility },
                        modifier = Modifier.padding(end = 4.dp)
                    ) { Icon(imageVector = Icons.Default.Lock, contentDescription = null) }
                },
                visualTransformation =
                    if (confirmPasswordVisibility) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions =
                    KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.clearFocus() }),
                isError = confirmPasswordIsError != null,
                singleLine = false,
                shape = havanaShape.large,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    errorContainerColor = Color.Transparent,
                )
            )
            confirmPasswordIsError?.let { Text(text = it, color = havanaColors.error) }
            // The first policy string is plain, the second bold in the primary colour with a space
            // on each side; taps anywhere on the whole text open the privacy page.
            Text(
                text = buildAnnotatedString {
                    append(stringResource(R.string.registration_policy_1))
                    withStyle(SpanStyle(color = havanaColors.primary, fontWeight = FontWeight.Bold)) {
                        append(" ${stringResource(R.string.registration_policy_2)} ")
                    }
                },
                modifier = Modifier
                    .padding(top = 6.dp)
                    .padding(horizontal = 12.dp)
                    .clickable {
                        // The URL is built again in the catch branch below rather than kept from
                        // here.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(appConfig.buildPrivacyUrl()))
                        // With no app able to open the URL, startActivity throws
                        // ActivityNotFoundException; it is caught and only logged, so the tap does
                        // nothing visible.
                        try {
                            context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            appConfig.buildPrivacyUrl().logV("No app can handle URL")
                        }
                    },
                textAlign = TextAlign.Center
            )
            // Two checkboxes used as a yes or no pair: both come from the one boolean
            // state.privacy, so exactly one of them is checked at any time.
            Row(modifier = Modifier.padding(horizontal = 24.dp)) {
                val privacy = state.privacy
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // onCheckedChange ignores the box's new value and always sends true with empty
                    // text, so tapping an already checked Yes sends true again and it stays
                    // checked instead of clearing.
                    Checkbox(
                        checked = privacy,
                        onCheckedChange = {
                            event(
                                RegistrationContract.Event.OnValueChange(
                                    RegistrationContract.FieldType.PRIVACY,
                                    "",
                                    true
                                )
                            )
                        },
                        colors = CheckboxDefaults.colors(checkedColor = havanaColors.primary)
                    )
                    Text(text = stringResource(R.string.registration_yes))
                }
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // Shown checked when privacy is false and always sends false, mirroring the
                    // Yes box.
                    Checkbox(
                        checked = !privacy,
                        onCheckedChange = {
                            event(
                                RegistrationContract.Event.OnValueChange(
                                    RegistrationContract.FieldType.PRIVACY,
                                    "",
                                    false
                                )
                            )
                        },
                        colors = CheckboxDefaults.colors(checkedColor = havanaColors.primary)
                    )
                    Text(text = stringResource(R.string.registration_no))
                }
            }
            // Centred across the full width because it refers to the yes or no pair as a whole,
            // not to one box.
            privacyIsError?.let {
                Text(
                    text = it, color = havanaColors.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        // All seven error texts are cleared before the Submit event, so errors from an earlier
        // attempt do not linger and only the effects answering this submit fill them again.
        // Disabled while state.loadingState is true, which blocks repeat submits during a request.
        Button(
            onClick = {
                emailIsError = null; passwordIsError = null; privacyIsError = null
                nameIsError = null; surnameIsError = null; confirmPasswordIsError = null
                generalError = null
                focusManager.clearFocus(true);event(RegistrationContract.Event.Submit)
            },
            enabled = !state.loadingState,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(horizontal = 24.dp)
                .padding(bottom = 12.dp)
                .fillMaxWidth()
        ) {
            // A 24 dp spacer on the left matches the 24 dp progress indicator on the right,
            // keeping the weighted label centred while loading.
            if (state.loadingState) Spacer(modifier = Modifier.size(24.dp))
            Text(
                text = stringResource(R.string.registration_submit),
                modifier = Modifier
                    .padding(4.dp)
                    .weight(1f),
                textAlign = TextAlign.Center,
                style = havanaTypography.titleMedium
            )
            if (state.loadingState)
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
    }
    // Placed outside the scrolling Column, so the dialog does not scroll with the form.
    if (showSubmitAlert) {
        // Tapping outside or pressing back behaves exactly like OK: the dialog is hidden and Login
        // is requested, so there is no path that stays on this screen.
        AlertDialog(
            onDismissRequest = {
                showSubmitAlert = false
                navigateTo(RegistrationContract.Destination.Login)
            },
            confirmButton = {
                Button(onClick = {
                    showSubmitAlert = false
                    navigateTo(RegistrationContract.Destination.Login)
                }) {
                    // Uses the platform's own OK string, not an app resource.
                    Text(text = stringResource(android.R.string.ok))
                }
            },
            title = { Text(text = stringResource(R.string.registration_submit_alert_title)) },
            text = { Text(text = stringResource(R.string.registration_submit_alert_text)) }
        )
    }
}

/**
 * Renders with a default-constructed state and a fresh MutableSharedFlow that never emits, so no
 * error text or dialog can appear; events and navigation are no-ops.
 */
@Preview
@Composable
fun RegistrationUIPreview() {
    MaterialTheme {
        RegistrationUI(
            state = RegistrationContract.State(),
            effects = MutableSharedFlow(),
            event = {},
            navigateTo = {}
        )
    }
}
