package it.galvotec.havanaecom.dashboard

import it.galvotec.havanaecom.designsystem.viewmodel.UnidirectionalViewModel

/** Forwards each event to the view model. */
class ViewModelEventForwarder<EVENT>(
    private val viewModel: UnidirectionalViewModel<*, EVENT, *>
) : (EVENT) -> Unit {
    /**
     * Takes the view model's own event type, so every value passes through unchanged.
     */
    override fun invoke(event: EVENT) {
        viewModel.event(event)
    }
}
