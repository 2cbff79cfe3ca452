package it.galvotec.havanaecom.designsystem.component

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.unit.dp
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.utils.surfaceColorAtElevation

@Composable
fun HavanaEcomSystemUIController() {

    val systemUiController = rememberSystemUiController()
    val useDarkIcons = !isSystemInDarkTheme()
    val color = havanaColors.surface.surfaceColorAtElevation(4.dp)

    // Only the controller and theme flag are keys, so a changed color alone does not re-run the
    // effect.
    DisposableEffect(systemUiController, useDarkIcons) {
        // Update all of the system bar colors to the elevated surface color, and use
        // dark icons if we're in light theme
        systemUiController.setSystemBarsColor(
            color = color,
            darkIcons = useDarkIcons
        )

        // setStatusBarColor() and setNavigationBarColor() also exist
        systemUiController.setNavigationBarColor(
            color = color
        )

        // Nothing is restored on dispose, so the bar colors stay set after this leaves
        // composition.
        onDispose {}
    }
}
