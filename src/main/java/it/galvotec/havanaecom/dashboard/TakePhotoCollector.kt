package it.galvotec.havanaecom.dashboard

import it.galvotec.havanaecom.model.ui.AlertData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class TakePhotoCollector(
    private val viewModel: DashboardViewModel,
    private val callback: String
) : FlowCollector<Result<Unit>> {

    /**
     * Unlike the other collectors, this never changes pageLoadingState.
     */
    override suspend fun emit(result: Result<Unit>) {
        result.exceptionOrNull()?.apply {
            viewModel.mutableState.update {
                it.copy(
                    errorAlertData = AlertData(
                        null,
                        this.message,
                        R.string.error_title_general,
                        null
                    )
                )
            }
        }
        // On success only the callback name is evaluated, as a one-element list. A failure sets
        // errorAlertData and evaluates nothing.
        if (result.isSuccess) {
            viewModel.effectFlow.emit(
                DashboardContract.Effect.EvaluateJavascript(listOf(callback))
            )
        }
    }

}
