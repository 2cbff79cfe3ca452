/*
 * Turns a maps request result into map state for the dashboard, storing the callback name given at
 * construction alongside the markers in MapsData. Entries become markers only on success, and an
 * exception thrown while mapping them is caught, printed and shown the same way as a failed
 * request.
 */
package it.galvotec.havanaecom.dashboard

import it.galvotec.havanaecom.model.dto.MapsDTO
import it.galvotec.havanaecom.model.ui.AlertData
import it.galvotec.havanaecom.model.ui.MapsData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class MapsCollector(
    private val viewModel: DashboardViewModel, private val callback: String) : FlowCollector<Result<MapsDTO.Data>> {

    override suspend fun emit(result: Result<MapsDTO.Data>) {
        // Loading is cleared whether the request failed or succeeded. A failure is printed and
        // shown through errorAlertData.
        viewModel.mutableState.update { it.copy(pageLoadingState = false) }
        result.exceptionOrNull()?.apply {
            this.printStackTrace()
            viewModel.mutableState.update { it.copy(
                errorAlertData = AlertData(null, this.message, R.string.error_title_general, null)
            ) }
        }
        result.onSuccess {
            try {
                // For example, an entry with color ff0000 and lon 9.1 becomes a marker with color
                // #ff0000 and lng 9.1, and the entry's url becomes the marker callback.
                val list = it.list.map { r ->
                    MapsData.Marker(
                        title = r.title, description = r.description, color = "#${r.color}",
                        nome = r.name, lat = r.lat, lng = r.lon, callback = r.url
                    )
                }
                // Replaces any earlier mapsData.
                viewModel.mutableState.update {  it.copy(mapsData = MapsData(callback = callback, listOfMarker = list)) }
            } catch (ex: Exception) {
                ex.printStackTrace()
                viewModel.mutableState.update { it.copy(errorAlertData = AlertData(null, ex.message, R.string.error_title_general, null)) }
            }
        }
    }

}
