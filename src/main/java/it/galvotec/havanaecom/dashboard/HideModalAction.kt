/*
 * Packages the shared hideModalBottomSheet util as a no-argument callback, binding the scope,
 * sheet state and event sink it needs so it fits wherever a plain () -> Unit is expected.
 */
package it.galvotec.havanaecom.dashboard

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import it.galvotec.havanaecom.dashboard.DashboardContract.Event
import it.galvotec.havanaecom.dashboard.utils.hideModalBottomSheet
import kotlinx.coroutines.CoroutineScope

/** Hide modal bottom sheet handler — invoke the util with the needed deps. */
@OptIn(ExperimentalMaterial3Api::class)
class HideModalAction(
    private val coroutine: CoroutineScope,
    private val modalState: SheetState,
    private val event: (Event) -> Unit
) : () -> Unit {
    override fun invoke() {
        coroutine.hideModalBottomSheet(modalState, event)
    }
}
