/*
 * Holds fixed composable lambdas for a confirmation alert: the localized confirm label and an
 * empty body.
 */
package it.galvotec.havanaecom.designsystem.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import it.galvotec.havanaecom.designsystem.R

object ComposableSingletonsConfirmAlert {
    internal val confirmButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.confirm_alert_confirm_btn))
    }

    /**
     * Draws nothing, for slots that require content but have none.
     */
    internal val emptyContent: @Composable() () -> Unit = {}
}
