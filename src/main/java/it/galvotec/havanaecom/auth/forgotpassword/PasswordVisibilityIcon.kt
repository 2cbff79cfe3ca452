/*
 * Draws an icon button whose icon mirrors a visibility flag and whose click flips that flag
 * through TogglePasswordVisibility. The MutableState is shared with the caller, so a click
 * recomposes this button and any other reader of the flag.
 */
package it.galvotec.havanaecom.auth.forgotpassword

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PasswordVisibilityIcon(
    private val passwordVisibility: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Keying remember on the state object means a different MutableState gets a fresh toggle
        // bound to it.
        IconButton(
            // Keep the same click handler across recompositions for this state
            onClick = remember(passwordVisibility) { TogglePasswordVisibility(passwordVisibility) },
            modifier = Modifier.padding(end = 4.dp)
        ) {
            // True shows Visibility and false VisibilityOff; a null description leaves the icon
            // unlabeled.
            Icon(
                imageVector = if (passwordVisibility.value) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                contentDescription = null,
            )
        }
    }
}
