/*
 * Acts as a no-argument function that only closes the modal bottom sheet, passing its scope, sheet
 * state and event sink to hideModalBottomSheet; unlike DashboardUiSheetCallback it sends nothing
 * to the web view.
 */
package it.galvotec.havanaecom.dashboard

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import it.galvotec.havanaecom.dashboard.utils.hideModalBottomSheet
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
class DashboardUiSheetDismiss(private val coroutine: CoroutineScope,
                              private val modalState: SheetState,
                              private val event: (DashboardContract.Event) -> Unit): () -> Unit {

    override fun invoke() {
        hideSheet()
    }

    private fun hideSheet() =
        coroutine.hideModalBottomSheet(modalState, event)

}
