/*
 * Parses a hex string, with no leading '#', into a Compose Color; unparsable input throws.
 */
package it.galvotec.havanaecom.designsystem.utils

import androidx.compose.ui.graphics.Color

fun String.toColor(): Color {
    return Color(android.graphics.Color.parseColor("#"+this))
}
