/*
 * Sealed icon type: either a drawable resource id or a Compose ImageVector.
 */
package it.galvotec.havanaecom.designsystem.icon

import androidx.compose.ui.graphics.vector.ImageVector

sealed class Icon {
    data class DrawableResourceIcon(val id: Int) : Icon()
    data class ImageVectorIcon(val imageVector: ImageVector) : Icon()
}
