/*
 * Shows a modal dialog for an optional AlertData, with its title and text resolved from the
 * current context.
 */
package it.galvotec.havanaecom.designsystem.component

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import it.galvotec.havanaecom.model.ui.AlertData

@Composable
fun Alert(
    data: AlertData?,
    close: () -> Unit,
) {
    val context = LocalContext.current
    // Null data renders nothing, so the dialog shows only while the caller passes a non-null
    // value.
    data?.let {
        // Both buttons, back press and outside taps all call close, which must clear data to hide
        // the dialog.
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close, content = ComposableSingletonsAlert.confirmButtonText) },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletonsAlert.dismissButtonText) },
            title = { Text(data.getTitle(context)) },
            text = { Text(data.getText(context)) },
            properties = DialogProperties(
                dismissOnBackPress = true, // Default is true
                dismissOnClickOutside = true // Default is true
            )
        )
    }
}
