/*
 * Holds composable lambdas created once as object fields, so every caller shares the same
 * instances: an icon-and-label row for a navigate button and a small arrow icon.
 */
package it.galvotec.havanaecom.maps.indoornavigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.galvotec.havanaecom.designsystem.theme.havanaColors

object ComposableSingletonsIndoorNavigation {
    // Content of the "navigate" outlined button
    internal val navigateButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Navigation,
            contentDescription = null,
            tint = havanaColors.primary
        )
        Text(text = "NAVIGA", color = havanaColors.primary)
    }

    /**
     * The arrow is fixed at 12 dp and has no content description, so accessibility services skip
     * it. The auto-mirrored icon flips in right-to-left layouts.
     */
    internal val arrowIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }
}
