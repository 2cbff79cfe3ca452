/*
 * Handles a logout result. Loading always stops, a success emits a web view reload effect, and a
 * failure puts the exception message into errorAlertData under the general error title.
 */
package it.galvotec.havanaecom.dashboard

import it.galvotec.havanaecom.model.ui.AlertData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class LogoutCollector(private val viewModel: DashboardViewModel): FlowCollector<Result<Unit>> {

    override suspend fun emit(result: Result<Unit>) {
        // Cleared before either branch runs, so no outcome leaves the page loading flag on.
        viewModel.mutableState.update { it.copy(pageLoadingState = false) }
        if (result.isSuccess)
            viewModel.effectFlow.emit(DashboardContract.Effect.ReloadWebView)
        // Only a failure sets errorAlertData, using the exception message. The web view is reloaded
        // only on success.
        result.exceptionOrNull()?.apply {
            viewModel.mutableState.update {
                it.copy(errorAlertData = AlertData(
                    null,
                    this.message,
                    R.string.error_title_general,
                    null))
            }
        }
    }

}
