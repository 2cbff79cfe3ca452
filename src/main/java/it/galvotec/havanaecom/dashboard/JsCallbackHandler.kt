package it.galvotec.havanaecom.dashboard

import it.galvotec.havanaecom.dashboard.DashboardContract.Event
import it.galvotec.havanaecom.web.js.loadJEvent
import it.galvotec.havanaecom.web.view.WebViewNavigator

/** Loads the callback JS event in the web view, then hides and clears the maps data. */
class JsCallbackHandler(
    private val webViewNavigator: WebViewNavigator,
    private val event: (Event) -> Unit
) : (String) -> Unit {
    override fun invoke(callback: String) {
        // The callback is loaded in the web view before the event that hides and clears the maps
        // data is raised.
        webViewNavigator.loadJEvent(callback)
        event(Event.HideAndClearMapsData)
    }
}
