package it.galvotec.havanaecom.dashboard

import it.galvotec.havanaecom.dashboard.DashboardContract.Event
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct

/** Forwards a bottom bar button selection as a page change event. */
class BottomBarPageChangeHandler(
    private val event: (Event) -> Unit
) : (BottomBarStruct.Btn) -> Unit {
    /**
     * Every button is forwarded, including the current page; nothing is filtered here.
     */
    override fun invoke(btn: BottomBarStruct.Btn) {
        event(Event.OnPageChange(btn))
    }
}
