/*
 * Closes the modal bottom sheet and then reports a result to the web page as a JS event carrying a
 * callback name and a code.
 */
package it.galvotec.havanaecom.dashboard

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import it.galvotec.havanaecom.dashboard.DashboardContract.Event
import it.galvotec.havanaecom.dashboard.utils.hideModalBottomSheet
import it.galvotec.havanaecom.web.js.loadJEvent
import it.galvotec.havanaecom.web.view.WebViewNavigator
import kotlinx.coroutines.CoroutineScope

/** Hides the modal bottom sheet, then sends the callback with its code to the web view. */
@OptIn(ExperimentalMaterial3Api::class)
class ModalCallbackHandler(
    private val coroutine: CoroutineScope,
    private val modalState: SheetState,
    private val event: (Event) -> Unit,
    private val webViewNavigator: WebViewNavigator
) : (String, String) -> Unit {
    override fun invoke(callback: String, code: String) {
        // Hiding is requested before the JS event, so the page gets the callback after the sheet
        // close has started.
        coroutine.hideModalBottomSheet(modalState, event)
        webViewNavigator.loadJEvent(callback, code)
    }
}
