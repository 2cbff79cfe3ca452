package it.galvotec.havanaecom.designsystem.viewmodel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Collects a ViewModel's state in a composable and exposes it together with
 * its event dispatcher and effect flow.
 *
 * ```
 * val (state, dispatch, effect) = use(viewModel)
 * // use state, dispatch, and effect
 *
 * ```
 *
 * @param viewModel the ViewModel to observe
 * @return the current state, the event dispatcher and the effect flow
 */
@Composable
inline fun <STATE, EVENT, EFFECT>  use(
    viewModel: UnidirectionalViewModel<STATE, EVENT, EFFECT>,
): StateDispatchEffect<STATE, EVENT, EFFECT> {
    // Collection runs only while the lifecycle is at least STARTED. Until the first value is
    // collected, the flow's current value is returned.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // state is a snapshot read during this recomposition. The effect flow is passed on
    // uncollected, so callers must collect it themselves. The dispatch lambda is recreated on
    // every call.
    return StateDispatchEffect(
        state = state,
        dispatch = {
            viewModel.event(it)
        },
        effectFlow = viewModel.effect
    )
}
