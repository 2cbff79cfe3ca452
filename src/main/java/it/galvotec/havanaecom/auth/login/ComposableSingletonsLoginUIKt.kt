/*
 * Holds reusable composable lambdas for the login screen: icons, field labels and the registration
 * button text, plus a preview that wraps the login screen in app-wide providers. Each lambda is a
 * property of an object, so it is built once and the same instance is shared wherever it is used.
 * The preview gets SharedPreferences from the current context and passes them, the default
 * AppConfig and a drawable to HavanaEcomLocalProviders, which renders previewContent.
 */
package it.galvotec.havanaecom.auth.login

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.Person2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.designsystem.component.HavanaEcomLocalProviders
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaTypography
import it.galvotec.havanaecom.model.system.config.AppConfig
import kotlinx.coroutines.flow.MutableSharedFlow

object ComposableSingletonsLoginUIKt {
  /**
   * The null contentDescription marks the icon as decorative, so accessibility services skip it.
   */
  internal val backArrowIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, modifier = Modifier.size(28.dp))
  }

  /**
   * The email and password labels both use the theme's onPrimaryContainer color, so they look
   * alike.
   */
  internal val emailLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.login_email_label), color = havanaColors.onPrimaryContainer)
  }

  internal val emailIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Person2, contentDescription = null)
  }

  internal val passwordLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.login_password_label), color = havanaColors.onPrimaryContainer)
  }

  internal val passwordIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Password, contentDescription = null)
  }

  /**
   * The RowScope receiver is what allows Modifier.weight(1f), which makes the text fill the row's
   * free width so that centered alignment spans the whole button.
   */
  internal val registrationButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.login_registration), modifier = Modifier.weight(1f), textAlign = TextAlign.Center, style = havanaTypography.titleMedium)
  }

  // Login screen fed with no-op callbacks and an empty flow
  internal val previewContent: @Composable () -> Unit = {
    LoginUI(event = {}, effect = MutableSharedFlow(), navigateTo = {})
  }

  /**
   * A Context from LocalContext is needed to open the named preferences file in private mode
   * before the providers can wrap the screen.
   */
  internal val preview: @Composable () -> Unit = {
    val context: Context = LocalContext.current
    val sharedPref: SharedPreferences = context.getSharedPreferences("havana_ecom_shared_preferences",
      Context.MODE_PRIVATE)
    HavanaEcomLocalProviders(sharedPref, AppConfig.default, "",
      R.drawable.ic_launcher_background, ComposableSingletonsLoginUIKt.previewContent)
  }
}
