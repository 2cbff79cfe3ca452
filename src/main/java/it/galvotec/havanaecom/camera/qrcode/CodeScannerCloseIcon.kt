/*
 * Keeps a composable lambda that draws a 32dp rounded close icon in the theme's onPrimary tint,
 * the same as the barcode variant.
 */
package it.galvotec.havanaecom.camera.qrcode

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.galvotec.havanaecom.designsystem.theme.havanaColors

internal val codeScannerCloseIcon = @Composable {
    // With no contentDescription, screen readers skip this icon.
    Icon(
        modifier = Modifier.size(32.dp),
        imageVector = Icons.Rounded.Close,
        contentDescription = null,
        tint = havanaColors.onPrimary
    )
}
