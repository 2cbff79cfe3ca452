/*
 * Holds a rounded close icon, 32dp and tinted with the theme's onPrimary colour, as a reusable
 * composable lambda.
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

internal val barcodeScannerCloseIcon = @Composable {
    // A null contentDescription makes accessibility services treat the icon as decorative.
    Icon(
        modifier = Modifier.size(32.dp),
        imageVector = Icons.Rounded.Close,
        contentDescription = null,
        tint = havanaColors.onPrimary
    )
}
