/*
 * Shows a modal confirmation dialog for a ConfirmData, and nothing when it is null. Tapping
 * Confirm passes the data's callback string to onConfirm, while Cancel, a back press or a tap
 * outside all call close.
 */
package it.galvotec.havanaecom.designsystem.component

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties

import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.model.ui.ConfirmData

@Composable
fun ConfirmAlert(modifier: Modifier, data: ConfirmData?, onConfirm: (callback: String) -> Unit, close: () -> Unit) {
    // The dialog is only shown while data is non-null, so the caller hides it by setting data to
    // null.
    data?.let {
        val context = LocalContext.current
        val properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
        // Confirm does not call close, so the dialog stays open unless onConfirm clears data.
        AlertDialog(
            modifier = modifier,
            onDismissRequest = close,
            text = { Text(text = data.getText(context), color = havanaColors.onErrorContainer) },
            title = { Text(text = data.getTitle(context), color = havanaColors.onErrorContainer) },
            properties = properties,
            confirmButton = {
                TextButton(onClick = {
                    onConfirm(data.callback)
                }) {
                    Text("Confirm")
                }
            },
            dismissButton = {
                TextButton(onClick = close) {
                    Text("Cancel")
                }
            },
            containerColor = havanaColors.errorContainer
        )
    }
}
