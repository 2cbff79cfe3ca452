/*
 * Bundles a state snapshot, an event callback and an effect flow so that callers can destructure
 * them in one step.
 */
package it.galvotec.havanaecom.designsystem.viewmodel

import kotlinx.coroutines.flow.SharedFlow

data class StateDispatchEffect<STATE, EVENT, EFFECT>(
    val state: STATE,
    val dispatch: (EVENT) -> Unit,
    val effectFlow: SharedFlow<EFFECT>,
)
