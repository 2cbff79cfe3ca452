/*
 * Holds fixed composable lambdas for the connection-lost screen: the retry button label and the
 * full screen content.
 */
package it.galvotec.havanaecom.designsystem.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import it.galvotec.havanaecom.designsystem.R

object ComposableSingletonsConnectionLost {
    /**
     * Pads the label by 4 dp on every side inside the button row.
     */
    internal val retryButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.connection_lost_btn), modifier = Modifier.padding(4.dp))
    }

    /**
     * Keeps the screen below the status bar through statusBarsPadding.
     */
    internal val screenContent: @Composable() () -> Unit = {
        ConnectionLostUI(
            Modifier.statusBarsPadding()
        )
    }
}
