/*
 * Draws a two-step password reset screen: the user first submits an email, then sets and confirms
 * a new password. All field values and the current step come from the `State` passed in, and every
 * edit or button press goes back out through the `event` callback as an `Event`. Results return on
 * the `effects` flow, where they either trigger `navigateTo` or become error text. That error text
 * lives in local remembered state rather than in `State`. Each submit clears all error text before
 * dispatching, so only the errors from the latest attempt are shown.
 */
package it.galvotec.havanaecom.auth.forgotpassword

import android.content.res.Configuration
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordContract.Destination
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordContract.Effect
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordContract.Event
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordContract.ForgotPasswordFields
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordContract.ForgotPasswordSteps
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordContract.State
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaShape
import it.galvotec.havanaecom.designsystem.theme.havanaTypography
import it.galvotec.havanaecom.designsystem.utils.collectInLaunchedEffect
import it.galvotec.havanaecom.designsystem.utils.surfaceColorAtElevation
import it.galvotec.havanaecom.model.system.config.LocalLogoProvider
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

@Composable
fun ForgotPasswordUI(
    modifier: Modifier = Modifier,
    state: State,
    effects: SharedFlow<Effect>,
    event: (Event) -> Unit,
    navigateTo: (Destination) -> Unit,
) {

    // The four error holders are kept with `remember`, so they survive recomposition but are not
    // saved if the activity is recreated; each holds resolved display text, or null when that spot
    // shows nothing.
    var generalError: MutableState<String?> = remember { mutableStateOf(null) }
    var emailIsError: MutableState<String?> = remember { mutableStateOf(null) }
    var passwordIsError: MutableState<String?> = remember { mutableStateOf(null) }
    var confirmPasswordIsError: MutableState<String?> = remember { mutableStateOf(null) }
    // Density is read here because the `onSizeChanged` callback below receives pixels and needs it
    // to convert them to dp.
    val density = LocalDensity.current
    // The context is needed because the effect handler runs outside composition, where
    // `stringResource` cannot be called, so string ids are resolved with `getString` instead.
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // The logo is a resource id taken from a composition local, so the app can choose which image
    // this screen shows.
    val logo = LocalLogoProvider.current

    // Effects are one-off events: navigation is passed straight to `navigateTo`, and error
    // messages are turned into text and stored in the holders above, which triggers recomposition
    // to display them; any other effect type is ignored.
    effects.collectInLaunchedEffect { effect ->
        when (effect) {
            is Effect.NavigateTo -> navigateTo(effect.destination)
            is Effect.MessageError -> {
                // A resource id wins over a plain string, and the generic error is the fallback.
                // For example, resMessage null with strMessage "Error" shows "Error", while both
                // null shows `general_error`.
                generalError.value = if (effect.resMessage != null) context.getString(effect.resMessage) else effect.strMessage ?: context.getString(
                    R.string.general_error)
            }
            is Effect.FieldError -> {
                // Only these three fields have an error holder; an error for any other field is
                // dropped without being shown.
                when (effect.field) {
                    // Each field error is resolved to text when it arrives and stays in this
                    // state, shown under its field, until the next submit clears it or a later
                    // FieldError for the same field replaces it.
                    ForgotPasswordFields.Email -> emailIsError.value = context.getString(effect.error)
                    ForgotPasswordFields.Password -> passwordIsError.value = context.getString(effect.error)
                    ForgotPasswordFields.ConfirmPassword -> confirmPasswordIsError.value = context.getString(effect.error)
                    else -> {}
                }
            }
            else -> {}
        }
    }

    // Modifier order matters here. The background is drawn before padding, so it fills the whole
    // area. `imePadding` comes before `verticalScroll`, so the keyboard shrinks the scroll
    // viewport rather than covering content. The padding comes after the scroll, so it scrolls
    // along with the content. `animateContentSize` smooths the height change when the password
    // section appears.
    Column(
        modifier = modifier
            .background(havanaColors.surface.surfaceColorAtElevation(2.dp))
            .imePadding()
            .animateContentSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 42.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // The logo is scaled to fill half the column width and keeps its aspect ratio, because
        // `FillWidth` derives the height from that width.
        Image(
            painter = painterResource(logo),
            contentDescription = null,
            modifier = Modifier.align(Alignment.CenterHorizontally).fillMaxWidth(.5f).padding(horizontal = 24.dp).clip(RoundedCornerShape(24.dp)),
            contentScale = ContentScale.FillWidth
        )


        // The header row places a back button, a weighted title, and a trailing spacer whose width
        // is matched to the button.
        Row(
            modifier = Modifier.padding(top = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // This starts at zero, so on the first frame the spacer has no width; the measured
            // button size then updates it, and the row recomposes with the title recentred.
            var iconSize by remember { mutableStateOf(0.dp) }

            // Focus is force-cleared before the back event is sent, so an open text field gives up
            // focus.
            IconButton(
                onClick = {
                    focusManager.clearFocus(true)
                    event(Event.OnBack)
                }, modifier = Modifier
                    .padding(4.dp)
                    .onSizeChanged {
                        // The size reported here is measured inside the 4dp padding, because
                        // `onSizeChanged` comes after `padding` in the chain. For example, 96 px
                        // at density 2.0 becomes 48 dp.
                        iconSize = with(density) {
                            it.width.toDp()
                        }
                    },
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                )
            }

            Text(
                text = stringResource(R.string.forgotten_password_title),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = havanaTypography.headlineLarge,
            )

            // Same width as the back button, so the title stays centered
            Spacer(modifier = Modifier.width(iconSize))

        }


        // Any step other than `CheckEMail` shows the password-step subtitle.
        Text(
            text = stringResource(
                if (state.step == ForgotPasswordSteps.CheckEMail) R.string.forgotten_password_subtitle_email_step
                else R.string.forgotten_password_subtitle_password_step
            ),
            modifier = Modifier.align(Alignment.CenterHorizontally),
            textAlign = TextAlign.Center,
            style = havanaTypography.bodyLarge,
        )


        // The form column holds, in order, the general error, the email field, the animated
        // password section, and the submit button.
        Column(
            modifier = Modifier.padding(vertical = 24.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // The general error appears above all fields, and only while its holder is non-null.
            generalError.value?.let {
                Text(
                    text = it,
                    modifier = Modifier.fillMaxWidth(),
                    color = havanaColors.error,
                    textAlign = TextAlign.Center,
                )
            }


            // The Next action on the email keyboard clears focus rather than moving on, because
            // during the email step there is no further field to move to.
            val emailFocusManager = LocalFocusManager.current

            // The email field is editable only during `CheckEMail`. In the password step it stays
            // visible but disabled, showing which address is being reset.
            OutlinedTextField(
                value = state.email,
                onValueChange = { event(Event.OnValueChange(ForgotPasswordFields.Email, it)) },
                modifier = Modifier,
                enabled = state.step == ForgotPasswordSteps.CheckEMail,
                readOnly = false,
                label = {
                    Text(
                        text = stringResource(R.string.forgotten_password_email_label),
                        style = havanaTypography.titleMedium,
                    )
                },
                placeholder = null,
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Filled.Email,
                        contentDescription = null,
                    )
                },
                trailingIcon = null,
                prefix = null,
                suffix = null,
                isError = emailIsError.value != null,
                visualTransformation = VisualTransformation.None,
                keyboardOptions = KeyboardOptions.Default.copy(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(
                    onNext = {
                        emailFocusManager.clearFocus()
                    },
                ),
                shape = havanaShape.large,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    errorContainerColor = Color.Transparent,
                ),
            )
            // The email error is centred under its field, matching the general error, unlike the
            // password errors below.
            emailIsError.value?.let {
                Text(
                    text = it,
                    modifier = Modifier.fillMaxWidth(),
                    color = havanaColors.error,
                    textAlign = TextAlign.Center,
                )
            }

            // The password fields are composed only while the step is `SetNewPassword`, fading in
            // and out. Any state remembered inside them is discarded once the exit fade finishes.
            AnimatedVisibility(
                visible = state.step == ForgotPasswordSteps.SetNewPassword,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {

                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {

                    // The show/hide toggle starts hidden each time the section is composed again,
                    // and it is separate from the confirm field's toggle.
                    var isPasswordVisible = remember { mutableStateOf<Boolean>(false) }
                    val focusManager = LocalFocusManager.current

                    // Every keystroke is sent upward as `OnValueChange`, and the field shows
                    // whatever `state.password` holds. If the state is not updated, the typed text
                    // does not appear.
                    OutlinedTextField(
                        value = state.password,
                        onValueChange = { event(Event.OnValueChange(ForgotPasswordFields.Password, it)) },
                        modifier = Modifier,
                        enabled = true,
                        readOnly = false,
                        label = {
                            Text(
                                text = stringResource(R.string.forgotten_password_password),
                                style = havanaTypography.titleMedium,
                            )
                        },
                        placeholder = null,
                        leadingIcon = {
                            IconButton(
                                onClick = { isPasswordVisible.value = !isPasswordVisible.value },
                            ) {
                                // The icon reflects the current toggle: an open eye when the text
                                // is shown, a crossed eye when it is masked.
                                Icon(
                                    imageVector = if (isPasswordVisible.value) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                                    contentDescription = null,
                                )
                            }
                        },
                        trailingIcon = null,
                        prefix = null,
                        suffix = null,
                        isError = passwordIsError.value != null,
                        visualTransformation = if (isPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions.Default.copy(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next,
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = {
                                focusManager.moveFocus(FocusDirection.Down)
                            },
                        ),
                        shape = havanaShape.large,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent,
                            errorContainerColor = Color.Transparent,
                        ),
                    )
                    // The password error sits directly under the field and uses the column's start
                    // alignment.
                    passwordIsError.value?.let {
                        Text(
                            text = it,
                            color = havanaColors.error,
                        )
                    }

                    // The confirm field keeps its own visibility toggle, so revealing one password
                    // does not reveal the other.
                    var isConfirmPasswordVisible = remember { mutableStateOf<Boolean>(false) }
                    val focusManager1 = LocalFocusManager.current

                    // The confirm field is the last input, so its Next action clears focus instead
                    // of moving to the button.
                    OutlinedTextField(
                        value = state.confirmPassword,
                        onValueChange = { event(Event.OnValueChange(ForgotPasswordFields.ConfirmPassword, it)) },
                        modifier = Modifier,
                        enabled = true,
                        readOnly = false,
                        label = {
                            Text(
                                text = stringResource(R.string.forgotten_password_confirm_password),
                                style = havanaTypography.titleMedium,
                            )
                        },
                        placeholder = null,
                        leadingIcon = {
                            IconButton(
                                onClick = { isConfirmPasswordVisible.value = !isConfirmPasswordVisible.value },
                            ) {
                                Icon(
                                    imageVector = if (isConfirmPasswordVisible.value) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                                    contentDescription = null,
                                )
                            }
                        },
                        trailingIcon = null,
                        prefix = null,
                        suffix = null,
                        isError = confirmPasswordIsError.value != null,
                        visualTransformation = if (isConfirmPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions.Default.copy(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next,
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = {
                                focusManager1.clearFocus()
                            },
                        ),
                        shape = havanaShape.large,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent,
                            errorContainerColor = Color.Transparent,
                        ),
                    )
                    // The confirm error shows under the confirm field with the same start-aligned
                    // style as the password error.
                    confirmPasswordIsError.value?.let {
                        Text(
                            text = it,
                            color = havanaColors.error,
                        )
                    }

                }

            }

            // The button is disabled while loading, which blocks a second submit until the current
            // request ends.
            Button(
                onClick = {
                    focusManager.clearFocus(true)
                    generalError.value = null
                    emailIsError.value = null
                    passwordIsError.value = null
                    confirmPasswordIsError.value = null
                    when (state.step) {
                        // The event sent depends on the step: `CheckEmail` during the email step,
                        // `ChangePassword` once the new password is being set.
                        ForgotPasswordSteps.CheckEMail -> event(Event.CheckEmail)
                        ForgotPasswordSteps.SetNewPassword -> event(Event.ChangePassword)
                    }
                },
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(horizontal = 24.dp, vertical = 12.dp).fillMaxWidth(),
                enabled = !state.loadingState,
            ) {

                // This 24dp spacer balances the 24dp progress indicator on the other side, so the
                // weighted label stays centred while loading.
                if (state.loadingState) {
                    Spacer(modifier = Modifier.size(24.dp))
                }
                Text(
                    text = stringResource(
                        when (state.step) {
                            // This `when` supplies a value, so it must cover every step. The
                            // compiler therefore rejects a new step added without a label here.
                            ForgotPasswordSteps.CheckEMail -> R.string.forgotten_password_submit_email_step
                            ForgotPasswordSteps.SetNewPassword -> R.string.forgotten_password_submit_password_step
                        }
                    ),
                    modifier = Modifier.padding(4.dp).weight(1f),
                    textAlign = TextAlign.Center,
                    style = havanaTypography.titleMedium,
                )
                if (state.loadingState) {
                    // The spinner appears only while loading, and the button is disabled during
                    // that time.
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }

            }

        }


    }


}



@Preview(name = "Light Mode", showBackground = true)
@Preview(name = "Dark Mode", showBackground = true, uiMode = Configuration.UI_MODE_NIGHT_YES)
@Composable
fun ForgotPasswordUIPreview() {
    // The preview uses a default `State` and an empty shared flow that never emits, so no error or
    // navigation ever appears.
    MaterialTheme {
        ForgotPasswordUI(
            modifier = Modifier,
            state = State(),
            effects = MutableSharedFlow(),
            event = { },
            navigateTo = { },
        )
    }
}

@Preview(name = "Light Mode Error", showBackground = true)
@Preview(name = "Dark Mode Error", showBackground = true, uiMode = Configuration.UI_MODE_NIGHT_YES)
@Composable
fun ForgotPasswordUIErrorPreview() {
    MaterialTheme {
        ForgotPasswordUI(
            modifier = Modifier,
            state = State(),
            effects = MutableStateFlow(Effect.MessageError(strMessage = "Error", resMessage = null)),
            event = { },
            navigateTo = { },
        )
    }
}
