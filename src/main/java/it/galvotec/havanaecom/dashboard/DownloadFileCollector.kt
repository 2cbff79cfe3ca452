/*
 * Maps each download state to view model changes. Start turns loading on, and Error and Success
 * turn it off again. An Error raises a download alert with the state's message, NoLogin asks the
 * view model to log in, and Success emits an effect to open the downloaded file.
 */
package it.galvotec.havanaecom.dashboard

import it.galvotec.havanaecom.model.state.DownloadFileState
import it.galvotec.havanaecom.model.ui.AlertData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class DownloadFileCollector(private val viewModel: DashboardViewModel): FlowCollector<DownloadFileState> {

    override suspend fun emit(value: DownloadFileState) {
        when (value) {
            is DownloadFileState.Error -> {
                viewModel.loadingState(false)
                viewModel.mutableState.update { it.copy(
                    alertData = AlertData(null, value.message, R.string.download_file_error_alert_title, null)
                ) }
            }

            DownloadFileState.NoLogin -> {
                // NoLogin leaves the loading flag as it is; only login is called.
                viewModel.login()
            }

            is DownloadFileState.Progress -> {
                // progress updates are ignored
            }

            DownloadFileState.Start -> {
                viewModel.loadingState(true)
            }

            is DownloadFileState.Success -> {
                viewModel.loadingState(false)
                // Loading is turned off before the effect is emitted, and the file comes straight
                // from the Success state.
                viewModel.effectFlow.emit(DashboardContract.Effect.OpenFile(value.file))
            }
        }
    }

}
