/*
 * Holds fixed composable lambdas for the delete-account screen: a back arrow, the email field's
 * label and leading icon, and a preview setup. The preview path runs preview, then
 * HavanaEcomLocalProviders, then previewContent, which draws DeleteAccountUI with a default State
 * and no-op callbacks. Each lambda is a stored val, so the same instance is reused wherever it is
 * passed in as a slot.
 */
package it.galvotec.havanaecom.auth.deleteaccount

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.designsystem.component.HavanaEcomLocalProviders
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.model.system.config.AppConfig
import kotlinx.coroutines.flow.MutableSharedFlow

object ComposableSingletonsDeleteAccountUI {
    internal val backArrowIcon: @Composable () -> Unit = @Composable {
        // A null contentDescription leaves the arrow unlabelled for accessibility services.
        Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = null, modifier = Modifier.size(28.dp))
    }

    internal val emailLabel: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.delete_account_email_label), color = havanaColors.onPrimaryContainer)
    }

    internal val emailIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Rounded.Email, contentDescription = null)
    }

    internal val previewContent: @Composable () -> Unit = @Composable {
        // The effect flow is created here and referenced nowhere else, so no effects reach the
        // screen from outside it.
        DeleteAccountUI(
            state = DeleteAccountContract.State(),
            event = {},
            effect = MutableSharedFlow<DeleteAccountContract.Effect>(),
            navigateTo = {}
        )
    }

    /**
     * Supplies the providers the screen renders inside. Preferences are opened under the same file
     * name MessagingService writes the push token to. The package name is empty and the launcher
     * background stands in as the logo.
     */
    internal val preview: @Composable () -> Unit = @Composable {
        HavanaEcomLocalProviders(
            preferences = LocalContext.current.getSharedPreferences("havana_ecom_shared_preferences", Context.MODE_PRIVATE),
            appConfig = AppConfig.default,
            packageName = "",
            logo = R.drawable.ic_launcher_background,
            content = previewContent
        )
    }
}
