/*
 * Changes only the theme's exact surface color into its elevation-tinted variant and returns every
 * other color unchanged.
 */
package it.galvotec.havanaecom.designsystem.utils

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

@Composable
fun Color.surfaceColorAtElevation(elevation: Dp): Color {
    var c = this
    // This is an exact equality check, so a surface color with changed alpha does not match and
    // stays as is.
    if (c == MaterialTheme.colorScheme.surface) {
        c = MaterialTheme.colorScheme.surfaceColorAtElevation(elevation = elevation)
    }
    return c
}
