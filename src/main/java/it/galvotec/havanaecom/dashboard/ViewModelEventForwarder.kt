package it.galvotec.havanaecom.dashboard

import it.galvotec.havanaecom.designsystem.viewmodel.UnidirectionalViewModel

/** Forwards each event to the view model. */
class ViewModelEventForwarder(
    private val viewModel: UnidirectionalViewModel
) : (Any?) -> Unit {
    /**
     * Takes Any?, so every value passes through, including null.
     */
    override fun invoke(event: Any?) {
        viewModel.event(event)
    }
}
