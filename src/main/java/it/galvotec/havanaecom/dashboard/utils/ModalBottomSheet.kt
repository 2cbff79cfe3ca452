/*
 * Hides a Material 3 bottom sheet in the caller's coroutine scope and, once hiding ends, asks the
 * dashboard to hide and clear it.
 */
package it.galvotec.havanaecom.dashboard.utils

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import it.galvotec.havanaecom.dashboard.DashboardContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
fun CoroutineScope.hideModalBottomSheet(
    sheetState: SheetState,
    event: (DashboardContract.Event) -> Unit
) {
    launch {
        sheetState.hide()
    }.invokeOnCompletion {
        // Completion also fires on cancellation, so the event is sent only if the sheet is
        // actually hidden.
        if (!sheetState.isVisible) {
            event(DashboardContract.Event.HideAndClearModalBottomSheet)
        }
    }
}
