/*
 * Sets the contract for view models that expose state as a StateFlow and one-off effects as a
 * SharedFlow, and that take input through event.
 */
package it.galvotec.havanaecom.designsystem.viewmodel

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface UnidirectionalViewModel<STATE, EVENT, EFFECT> {

    val state: StateFlow<STATE>
    val effect: SharedFlow<EFFECT>

    fun event(event: EVENT)
}
