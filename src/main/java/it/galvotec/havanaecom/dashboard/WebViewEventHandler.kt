package it.galvotec.havanaecom.dashboard

import it.galvotec.havanaecom.dashboard.DashboardContract.Event
import it.galvotec.havanaecom.web.js.JSActions

/** Forwards JS actions from the web view as events. */
class WebViewEventHandler(
    private val event: (Event) -> Unit
) : (JSActions) -> Unit {
    /**
     * Each JS action is wrapped unchanged; nothing is filtered or reordered.
     */
    override fun invoke(jsActions: JSActions) {
        event(Event.OnWebViewEvent(jsActions))
    }
}
