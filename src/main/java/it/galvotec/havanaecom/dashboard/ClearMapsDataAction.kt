/*
 * Wraps the maps panel hide-and-clear event in a no-argument callback for UI handlers.
 */
package it.galvotec.havanaecom.dashboard

import it.galvotec.havanaecom.dashboard.DashboardContract.Event

/** Hide maps data panel handler. */
class ClearMapsDataAction(private val event: (Event) -> Unit) : () -> Unit {
    override fun invoke() {
        event(Event.HideAndClearMapsData)
    }
}
