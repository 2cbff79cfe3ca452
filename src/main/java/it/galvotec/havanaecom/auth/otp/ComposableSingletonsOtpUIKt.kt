/*
 * Holds the fixed composable pieces of the OTP screen: the back arrow, the code field's label and
 * icon, the button and confirmation texts, and a preview. Each is a val inside an object, so its
 * lambda is built once on first access and the same instance is returned every time, rather than a
 * new lambda at each call site.
 */
package it.galvotec.havanaecom.auth.otp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Password
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaTypography
import kotlinx.coroutines.flow.MutableSharedFlow

// Shared composable lambda instances used by the OTP UI, each created once.
object ComposableSingletonsOtpUIKt {
  // Timer content: the remaining time as given.
  internal val timerText: @Composable (String) -> Unit = { text: String ->
    Text(text)
  }

  /**
   * Decorative only: with a null content description, accessibility services skip it. It is drawn
   * at a fixed 28 dp.
   */
  internal val backArrowIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, modifier = Modifier.size(28.dp))
  }

  /**
   * The label color is set explicitly from havanaColors.onPrimaryContainer instead of using the
   * color Text would otherwise inherit.
   */
  internal val codeLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.otp_cod_label), color = havanaColors.onPrimaryContainer)
  }

  internal val codeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Password, contentDescription = null)
  }

  /**
   * The RowScope receiver is what makes Modifier.weight(1f) available here, so the text takes the
   * row's leftover width and is centered within it.
   */
  internal val resendButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.otp_resend_btn), modifier = Modifier.weight(1f), textAlign = TextAlign.Center, style = havanaTypography.titleMedium)
  }

  internal val doneOkText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.otp_done_btn_ok))
  }

  internal val resendOkText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.otp_done_btn_ok))
  }

  /**
   * The RowScope receiver matches the content-slot type of Material 3 buttons, so these lambdas
   * can be passed directly as button content.
   */
  internal val backYesText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.otp_back_btn_yes))
  }

  internal val backNoText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.otp_back_btn_no))
  }

  internal val backTitle: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.otp_back_title))
  }

  // OTP screen fed with no-op callbacks and an empty flow
  internal val preview: @Composable () -> Unit = {
    OtpUI(state = OtpContract.State(), effect = MutableSharedFlow(), event = {}, navigateTo = {})
  }
}
