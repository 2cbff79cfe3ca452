/*
 * Drives the indoor map end to end under Robolectric with native graphics. A test opens the map on
 * an external id through the shared openIndoorMap helper, then checks what the Host reads back:
 * screen lines, features held by the renderer, or the MapsBackend's request log. A new MapsBackend
 * is built for each test instance and stopped after the test, so a test sees only its own
 * requests. Only the cache test opens the map twice, clearing the server log in between, so that
 * only the second opening's requests are asserted.
 */
package it.lorrania.mgw

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.mapbox.geojson.Point
import com.quadarix.core.MPPoint
import com.quadarix.core.MPPositionProvider
import com.quadarix.core.MPPositionResultInterface
import com.quadarix.core.OnPositionUpdateListener
import com.quadarix.core.QuadaRix
import mapsbackend.MapsBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The indoor map the page opens, through the dashboard, the SDK and the maps stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IndoorMapTest {

    /**
     * The empty rule starts no activity of its own, so the activity the helper launches is the one
     * the Host inspects through it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * As a property initializer this runs once per test instance. Port 0 is passed, so the server
     * is reached only through maps.url.
     */
    private val maps = MapsBackend(port = 0).start()

    @After
    fun stop() = maps.stop()

    /**
     * Binds the shared helper to this class's rule and server, so a test passes only the external
     * id and its checks.
     */
    private fun openIndoorMap(externalId: String, check: (Host) -> Unit) = openIndoorMap(compose, maps.url, externalId, check = check)

    @Test
    fun pageOpensIndoorMapWithLocationSelected() = openIndoorMap("A-102") { host ->
        val screen = host.screen()
        // The screen must show both the name of the opened location and its info window.
        assertTrue(screen.toString(), "text: Food Court" in screen)
        assertTrue(screen.toString(), "info window: Food Court" in screen)
    }

    @Test
    fun tappingAnotherMarkerSelectsItAndTheInfoWindowItsLocation() = openIndoorMap("A-102") { host ->
        host.marker("Coffee bar")
        // The tap shows on screen only after settle, so each screen read here follows one.
        host.settle()
        assertTrue(host.screen().toString(), "text: Coffee bar" in host.screen())
        // The screen is checked after the info window is tapped and must list Food Court again,
        // the location the page opened on.
        host.infoWindow()!!.performClick()
        host.settle()
        assertTrue(host.screen().toString(), "text: Food Court" in host.screen())
    }

    @Test
    fun unknownExternalIdOpensMapOfTheVenueWithNothingSelected() = openIndoorMap("Z-999") { host ->
        val screen = host.screen()
        // An id that matches no location leaves the camera on the venue at these exact coordinates
        // and zoom.
        assertTrue(screen.toString(), "indoor map: 45.52100,9.07350 zoom 18.0" in screen)
        // Every location name the SDK knows is turned into the "text:" line form, so one scan can
        // prove that none is shown as selected.
        val names = QuadaRix.getLocations().map { "text: ${it.name}" }
        assertFalse(screen.toString(), screen.any { line -> line in names || line.startsWith("info window:") })
        // The ground floor's locations reach the renderer; the first floor's cinema does not.
        val ids = host.features("MIGeoJsonSource").map { it.id() }
        // Ids are read from the renderer's MIGeoJsonSource, so this checks what is drawn, not what
        // the SDK holds.
        assertTrue(ids.toString(), ids.containsAll(listOf("room-store", "room-food", "room-pharmacy", "poi-info", "poi-toilets", "poi-coffee")))
        assertFalse(ids.toString(), "room-cinema" in ids)
    }

    @Test
    fun tapOnTheHallOfAFloorKeepsTheCameraOnTheVenue() = openIndoorMap("Z-999") { host ->
        host.marker("Lorrania MGW")
        host.settle()
        // Only the prefix up to 9.07 is compared, so a small camera move still passes while a jump
        // away from the venue fails.
        assertTrue(host.screen().toString(), host.screen().any { it.startsWith("indoor map: 45.52100,9.07") })
    }

    @Test
    fun indoorMapLeftAndOpenedAgainShowsItsMarkersAndSelection() = openIndoorMap("A-102") { host ->
        // The page's new bottom bar closes the indoor screen.
        host.run("js bottombarItems {\"type\":\"normal\",\"buttons\":[{\"id\":0,\"label\":\"Home\",\"jEvent\":\"home\",\"icon\":\"\"}]}")
        // A null mapView proves the indoor screen has gone before the page asks for the map again.
        assertEquals(null, host.mapView())
        // The page asks for A-101 this time. The larger settle gives the reopened map time to
        // reload its markers and selection.
        host.js("indoorNavigation", listOf("A-101"))
        host.settle(40)
        val screen = host.screen()
        assertTrue(screen.toString(), "info window: Lorrania Store" in screen)
        // "markers: 0" would mean the reopened map came back without its markers.
        assertFalse(screen.toString(), "markers: 0" in screen)
    }

    @Test
    fun venueUnchangedOnTheServerLoadsAgainFromTheCache() {
        // The first opening has an empty check and only fills the cache. Clearing the log
        // afterwards keeps its 200 answers out of the assertions.
        openIndoorMap("A-101") {}
        maps.log.clear()
        openIndoorMap("A-101") { host -> assertTrue(host.screen().toString(), "text: Lorrania Store" in host.screen()) }
        // Both sync calls must answer 304, and no sync call may answer 200, so the second
        // opening's content came from the cache.
        assertTrue(maps.log.toString(), maps.log.containsAll(listOf("GET /sync/venues -> 304", "GET /sync/locations -> 304")))
        assertFalse(maps.log.toString(), maps.log.any { it.startsWith("GET /sync/") && it.endsWith("200") })
    }

    @Test
    fun userPositionShowsWhatThePositionProviderReports() = openIndoorMap("Z-999") { host ->
        val listeners = ArrayList<OnPositionUpdateListener>()
        // The provider only records listeners, so the test can push a fix by hand to each one the
        // SDK added.
        QuadaRix.setPositionProvider(object : MPPositionProvider {
            override fun addOnPositionUpdateListener(listener: OnPositionUpdateListener) { listeners += listener }
            override fun removeOnPositionUpdateListener(listener: OnPositionUpdateListener) { listeners -= listener }
        })
        // toList iterates over a copy, so a listener that removes itself during the callback does
        // not change the list being looped over.
        listeners.toList().forEach {
            it.onPositionUpdate(object : MPPositionResultInterface {
                override fun getPoint() = MPPoint(45.52098, 9.0733)
                override fun hasFloor() = true
                // The fix is placed on floor 0, the ground floor that the venue view shows.
                override fun getFloorIndex() = 0
            })
        }
        host.settle()
        // The user's position is read from the renderer's CIRCLE_CENTER_SOURCE_ID source. It must
        // hold exactly one point, at the pushed coordinates.
        val shown = host.features("CIRCLE_CENTER_SOURCE_ID").map { it.geometry() as Point }
        assertEquals(listOf(45.52098 to 9.0733), shown.map { it.latitude() to it.longitude() })
    }
}
