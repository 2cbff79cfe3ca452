/*
 * Defines navigation start points as an id, a name and a latitude/longitude pair, plus a fixed
 * list of three.
 */
package it.galvotec.havanaecom.maps.indoornavigation

data class NavigationSource(val id: Int, val name: String, val lat: Double, val lng: Double) {
    companion object {
        /**
         * Ids match list positions 0 to 2, so list[id] finds each entry.
         */
        val list = listOf(
            NavigationSource(0, "Customer services", 45.521_753_6, 9.074_024_7),
            NavigationSource(1, "Reception", 45.520_904_8, 9.076_531_2),
            NavigationSource(2, "Parking", 45.522_706_1, 9.070_158),
        )
    }
}
