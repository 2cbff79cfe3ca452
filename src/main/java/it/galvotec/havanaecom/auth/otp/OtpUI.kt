/*
 * Renders the one-time-code entry screen as a stateless composable driven by OtpContract: `state`
 * supplies the code text and two optional alert message resources, user actions go upward through
 * `event`, and one-shot effects arrive on a SharedFlow. Those effects set local loading, error and
 * timer state, or are passed on to `navigateTo`. Back presses, from the system or the arrow
 * button, open a confirmation dialog before OnBack is sent. A countdown timer sends OnBack by
 * itself when it runs out.
 */
package it.galvotec.havanaecom.auth.otp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.layout.onSizeChanged

import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.designsystem.component.Timer
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaShape
import it.galvotec.havanaecom.designsystem.theme.havanaTypography
import it.galvotec.havanaecom.designsystem.utils.surfaceColorAtElevation
import it.galvotec.havanaecom.designsystem.utils.collectInLaunchedEffect

import kotlinx.coroutines.flow.SharedFlow

/**
 * Countdown length in milliseconds as a Float: 5 * 60 * 1000 = 300000f. It is both the Timer's
 * maximum and the value a ResetTimer effect restores.
 */
private const val timerMaxValue = 5 * 60 * 1000f

@Composable
fun OtpUI(
    modifier: Modifier = Modifier,
    state: OtpContract.State,
    effect: SharedFlow<OtpContract.Effect>,
    event: (OtpContract.Event) -> Unit,
    navigateTo: (OtpContract.Destination) -> Unit
) {
    // Loading, error text and timer position live only in this composition through remember, not
    // in the contract state, so they start fresh whenever the screen re-enters composition.
    var showLoading by remember { mutableStateOf(false) }
    var generalError by remember { mutableStateOf<String?>(null) }
    // Starts full, at 300000f, and is written both by the Timer callback and by ResetTimer.
    var currentTime by remember { mutableFloatStateOf(timerMaxValue) }
    // Destructured state: alertOnBack is the value read in this composition,
    // changeAlertOnBackState the setter used by both back paths and the dialog buttons.
    val (alertOnBack, changeAlertOnBackState) = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    val density = LocalDensity.current

    // Each branch only assigns local state or forwards a destination; none of them sends an event
    // back.
    effect.collectInLaunchedEffect {
        when (it) {
            // For MessageError the text is chosen in order: resource id, then raw string, then
            // general_error. With resMessage null and strMessage "x" the error shows "x"; with
            // both null it shows the general error string.
            OtpContract.Effect.HideLoading -> showLoading = false
            is OtpContract.Effect.MessageError ->
                generalError = it.resMessage?.let { resMessage ->
                    context.getString(resMessage)
                } ?: it.strMessage
                ?: context.getString(R.string.general_error)

            is OtpContract.Effect.NavigateTo -> navigateTo(it.destination)
            OtpContract.Effect.ResetTimer -> currentTime = timerMaxValue
            OtpContract.Effect.ShowLoading -> showLoading = true
        }
    }
    // Enabled unconditionally, so a system back press never leaves the screen directly; it only
    // opens the confirmation dialog below.
    BackHandler(true) { changeAlertOnBackState(true) }
    // imePadding comes before verticalScroll so the scrollable area shrinks above the keyboard and
    // the button stays reachable.
    Column(
        modifier = modifier
            .background(havanaColors.surface.surfaceColorAtElevation(2.dp))
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 42.dp),
    ) {
        Box(modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .size(150.dp)) {
            // The Timer reads currentTime and writes progress back through
            // applyTimerCounterToOuterPie, which is why ResetTimer can rewind it. On timeout it
            // sends OnBack straight away, without the confirmation dialog.
            Timer(
                modifier = Modifier.fillMaxSize(),
                timerMaxValue = timerMaxValue,
                currentTimeValue = currentTime,
                applyTimerCounterToOuterPie = { currentTime = it },
                autoRestart = true,
                timeOutCallBack = { event(OtpContract.Event.OnBack) },
                content = ComposableSingletonsOtpUIKt.timerText
            )
        }
        Row(
            modifier = Modifier.padding(top = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Width of the back button, mirrored by a spacer to keep the title centered
            var iconSize by remember { mutableStateOf<Dp>(0.dp) }
            // Focus is cleared with force before the dialog opens, so the code field no longer
            // holds focus behind it.
            IconButton(
                onClick = {
                    focusManager.clearFocus(true)
                    changeAlertOnBackState(true)
                },
                modifier = Modifier
                    .padding(4.dp)
                    .onSizeChanged { iconSize = with(density) { it.width.toDp() } },
                content = ComposableSingletonsOtpUIKt.backArrowIcon
            )
            Text(
                modifier = Modifier.weight(1f),
                text = stringResource(R.string.otp_title),
                textAlign = TextAlign.Center,
                style = havanaTypography.headlineLarge,
            )
            // Its width is 0.dp until the button's first size change is reported, so the title can
            // shift once after the first layout.
            Spacer(modifier = Modifier.width(iconSize))
        }
        Text(
            text = stringResource(R.string.otp_subtitle),
            modifier = Modifier
                .padding(top = 6.dp)
                .padding(horizontal = 24.dp)
                .align(Alignment.CenterHorizontally),
            style = havanaTypography.bodyLarge,
        )
        // The error line is shown only while generalError is non-null. Submit resets it to null,
        // and the next MessageError sets it again.
        generalError?.let {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                text = it,
                color = havanaColors.error,
                textAlign = TextAlign.Center,
            )
        }
        // Read again here but the same composition local as focusManager. The Next key clears
        // focus without force.
        val emailFocusManager = LocalFocusManager.current
        val actions = KeyboardActions(onNext = { emailFocusManager.clearFocus() })
        val options = KeyboardOptions.Default.copy(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Next
        )
        // The field is controlled: it shows state.code, and each keystroke only sends OnCodeEdit,
        // so the text changes only when a new state arrives with the edited code.
        OutlinedTextField(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            value = state.code,
            onValueChange = { event(OtpContract.Event.OnCodeEdit(it)) },
            keyboardOptions = options,
            keyboardActions = actions,
            shape = havanaShape.large,
            label = ComposableSingletonsOtpUIKt.codeLabel,
            leadingIcon = ComposableSingletonsOtpUIKt.codeIcon,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
                errorContainerColor = Color.Transparent,
            )
        )
        // Disabled while showLoading is true, so Submit cannot be sent again between ShowLoading
        // and HideLoading. The old error is cleared before sending so it does not stay next to the
        // new attempt.
        Button(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(horizontal = 24.dp)
                .fillMaxWidth(),
            onClick = {
                focusManager.clearFocus(true)
                generalError = null
                event(OtpContract.Event.Submit)
            },
            enabled = showLoading.not(),
        ) {
            // The 24.dp leading spacer matches the 24.dp progress indicator on the right, so the
            // weighted label stays centered while loading.
            if (showLoading) Spacer(modifier = Modifier.size(24.dp))
            Text(
                modifier = Modifier
                    .padding(4.dp)
                    .weight(1f),
                text = stringResource(id = R.string.otp_submit),
                textAlign = TextAlign.Center,
                style = havanaTypography.titleMedium,
            )
            if (showLoading)
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                )
        }
        // Resend sends ResendOtp directly. It is not disabled by loading and does not clear
        // generalError.
        Button(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(horizontal = 24.dp, vertical = 12.dp)
                .fillMaxWidth(),
            onClick = {
                focusManager.clearFocus(true)
                event(OtpContract.Event.ResendOtp)
            },
            colors = ButtonDefaults.buttonColors(containerColor = havanaColors.surface, contentColor = havanaColors.primary),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = 0.dp
            ),
            border = BorderStroke(width = 1.dp, color = havanaColors.primary),
            content = ComposableSingletonsOtpUIKt.resendButtonText
        )
    }
    // endAlertState is a string resource id. Dismissing or confirming both navigate to Login, so
    // this dialog has no way back into the form. The non-null assertion holds because of this
    // check.
    if (state.endAlertState != null)
        AlertDialog(
            onDismissRequest = { navigateTo(OtpContract.Destination.Login) },
            confirmButton = {
                Button(onClick = { navigateTo(OtpContract.Destination.Login) }, content = ComposableSingletonsOtpUIKt.doneOkText)
            },
            text = {
                Text(text = stringResource(state.endAlertState!!))
            }
        )
    // Dismissing or confirming this alert clears it through ClearResendAlert and keeps the user
    // here, to enter the new code.
    if (state.resendAlertState != null)
        AlertDialog(
            onDismissRequest = { event(OtpContract.Event.ClearResendAlert) },
            confirmButton = {
                Button(onClick = { event(OtpContract.Event.ClearResendAlert) }, content = ComposableSingletonsOtpUIKt.resendOkText)
            },
            text = {
                Text(text = stringResource(state.resendAlertState!!))
            }
        )
    // Only Yes sends OnBack, after clearing focus and closing the dialog. No and an outside
    // dismiss just close it and leave the user on the screen.
    if (alertOnBack)
        AlertDialog(
            onDismissRequest = { changeAlertOnBackState(false) },
            confirmButton = {
                Button(onClick = {
                    focusManager.clearFocus(true)
                    changeAlertOnBackState(false)
                    event(OtpContract.Event.OnBack)
                }, content = ComposableSingletonsOtpUIKt.backYesText)
            },
            dismissButton = {
                Button(onClick = { changeAlertOnBackState(false) }, content = ComposableSingletonsOtpUIKt.backNoText)
            },
            text = ComposableSingletonsOtpUIKt.backTitle
        )
}

/**
 * Design-time preview that wraps preset content in a plain MaterialTheme. It does not call OtpUI
 * with a state or effect flow.
 */
@Preview
@Composable
fun OtpUIPreview() {
    MaterialTheme(content = ComposableSingletonsOtpUIKt.preview)
}
