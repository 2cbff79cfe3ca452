/*
 * Acts as a two-string function that first asks hideModalBottomSheet to close the modal bottom
 * sheet, then passes the callback name and code unchanged to the web view navigator through
 * loadJEvent. The scope, sheet state and event sink are held only for the hide call.
 */
package it.galvotec.havanaecom.dashboard

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import it.galvotec.havanaecom.dashboard.utils.hideModalBottomSheet
import it.galvotec.havanaecom.web.js.loadJEvent
import it.galvotec.havanaecom.web.view.WebViewNavigator
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
class DashboardUiSheetCallback(private val coroutine: CoroutineScope,
                               private val modalState: SheetState,
                               private val event: (DashboardContract.Event) -> Unit,
                               private val webViewNavigator: WebViewNavigator
): (String, String) -> Unit {

    override fun invoke(callback: String, code: String) {
        // The hide is requested before loadJEvent, and both steps run on every call whatever the
        // strings hold.
        hideSheet()
        webViewNavigator.loadJEvent(callback, code)
    }

    private fun hideSheet() =
        coroutine.hideModalBottomSheet(modalState, event)

}
