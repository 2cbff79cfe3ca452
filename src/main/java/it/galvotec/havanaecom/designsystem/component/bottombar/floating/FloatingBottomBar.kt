/*
 * Draws a Material BottomAppBar whose floating-button cutout is fully rounded, with its content
 * taken from a shared composable lambda.
 */
package it.galvotec.havanaecom.designsystem.component.bottombar.floating

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.BottomAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct

@Composable
fun MyFloatingBottomBar(
    modifier: Modifier = Modifier,
    currentPage: Int?,
    floatingID: Int,
    buttons: List<BottomBarStruct.Btn>,
    onClick: (BottomBarStruct.Btn) -> Unit
) {
    BottomAppBar(
        cutoutShape = RoundedCornerShape(50),
        content = ComposableSingletonsFloatingBottomBarKt.bottomAppBarActions
    )
}

@Composable
fun FloatingActionButton() {
    // Wraps the shared preview content in the default MaterialTheme.
    MaterialTheme(content = ComposableSingletonsFloatingBottomBarKt.preview)
}
