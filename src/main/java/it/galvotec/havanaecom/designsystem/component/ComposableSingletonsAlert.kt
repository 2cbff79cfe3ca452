/*
 * Holds fixed composable lambdas that draw the localized labels for an alert's two buttons.
 */
package it.galvotec.havanaecom.designsystem.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import it.galvotec.havanaecom.designsystem.R

object ComposableSingletonsAlert {
    /**
     * The RowScope receiver lets it serve as button content, and the text is read from resources
     * at each composition.
     */
    internal val confirmButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.alert_confirm_btn))
    }

    internal val dismissButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.alert_dismiss_btn))
    }
}
