/*
 * Groups map markers with a callback string; each marker has its own coordinates, display strings
 * and callback.
 */
package it.galvotec.havanaecom.model.ui

data class MapsData (
    val callback: String,
    val listOfMarker: List<Marker>
) {
    data class Marker(
        val title: String,
        val description: String,
        val nome: String,
        val color: String,
        val lat: Double,
        val lng: Double,
        val callback: String
    )
}
