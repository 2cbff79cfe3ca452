package it.lorrania.mgw

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.quadarix.core.MPDirectionsService
import com.quadarix.core.MPPoint
import com.quadarix.core.MPRoute
import com.quadarix.core.QuadaRix
import com.quadarix.core.errors.MIError
import it.galvotec.havanaecom.maps.indoornavigation.NavigationSource
import mapsbackend.MapsBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Directions on the indoor screen, from a NavigationSource to the selected location,
 * through the SDK's routing (the maps stand-in's directions endpoint online, the synced graph
 * offline) to the renderer stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IndoorDirectionsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val maps = MapsBackend(port = 0).start()

    @After
    fun stop() = maps.stop()

    private fun openIndoorMap(externalId: String, check: (Host) -> Unit) = openIndoorMap(compose, maps.url, externalId, check = check)

    /** Taps Navigate beside [source] and waits for its route to be drawn. */
    private fun Host.navigateFrom(source: String) {
        val before = route()
        navigate(source)
        repeat(40) { if (route() == before) settle(2) }
        settle()
    }

    @Test
    fun routesFromTwoSourcesToTheSelectedRoomAreDrawn() = openIndoorMap("A-102") { host ->
        // Customer services → the hall → the Food Court's door → on along its way to the coffee bar, all indoors.
        host.navigateFrom("Customer services")
        assertTrue(host.screen().toString(), "route: 119 m, 1 legs, 3 steps" in host.screen())
        // From the parking the route starts outdoors: a leg outside, one inside.
        host.navigateFrom("Parking")
        assertTrue(host.screen().toString(), "route: 348 m, 2 legs, 4 steps" in host.screen())
        assertEquals(2, maps.log.count { it == "GET /mgw-venue/api/directions/mgw-graph -> 200" })
    }

    @Test
    fun offlineTheRouteIsCalculatedOnTheDeviceOverTheSyncedGraph() = openIndoorMap("A-102") { host ->
        QuadaRix.setOfflineMode(true)
        try {
            host.navigateFrom("Parking")
        } finally {
            QuadaRix.setOfflineMode(false)
        }
        // The same way as the routing service's, its steps joined where the route runs straight on.
        assertTrue(host.route(), host.route()!!.startsWith("route: 348 m, 2 legs, "))
        assertFalse(maps.log.toString(), maps.log.any { "/directions/" in it })
    }

    @Test
    fun destinationWithNoPathGivesAnErrorAndNothingIsDrawn() = openIndoorMap("A-104") { host ->
        // The storage's ways don't join the halls.
        host.navigate("Customer services")
        host.settle(40)
        assertTrue(maps.log.toString(), "GET /mgw-venue/api/directions/mgw-graph -> 200" in maps.log)
        assertNull(host.route())

        // What the app's route listener gets for it: the routing service's ZERO_RESULTS as error 3001.
        var result: Pair<MPRoute?, MIError?>? = null
        val source = NavigationSource.list[0]
        val storage = QuadaRix.getLocationsByExternalIds(listOf("A-104")).first().position
        MPDirectionsService(RuntimeEnvironment.getApplication()).apply {
            setRouteResultListener { route, error -> result = route to error }
        }.query(MPPoint(source.lat, source.lng, 0.0), MPPoint(storage.lat, storage.lng, 0.0))
        repeat(40) { if (result == null) host.settle(2) }
        assertNull(result!!.first)
        assertEquals(3001, result!!.second!!.code)
        assertTrue(result!!.second!!.message, result!!.second!!.message.startsWith("ZERO_RESULTS"))
    }
}
