/*
 * Checks live data on the indoor map. Initial state is fetched over HTTP from the MapsBackend at
 * maps.url, and later updates arrive through an MQTT broker shared by every test in the class. The
 * broker starts before the class and closes after it. At that point the two system properties
 * carrying the live-data API and broker URLs are also cleared. Each test sets those properties
 * again and opens the map, and waits for the Food Court's occupancy of 12. It then publishes
 * through host.live or broker.publish and polls the screen or the renderer, because markers are
 * redrawn some time after a value arrives.
 */
package it.lorrania.mgw

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextPaint
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.mapbox.geojson.Point
import com.quadarix.core.MPLiveBadge
import com.quadarix.core.MapControl
import com.quadarix.core.QuadaRix
import mapsbackend.MapsBackend
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Live data on the indoor map, from the maps stand-in's state service and a real broker (mosquitto). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveDataTest {

    companion object {
        lateinit var broker: Broker

        @JvmStatic
        @BeforeClass
        fun startBroker() {
            broker = Broker()
        }

        @JvmStatic
        @AfterClass
        fun stopBroker() {
            broker.close()
            // System properties are JVM-wide. Clearing them here keeps later test classes from
            // picking up this broker's URLs.
            System.clearProperty("quadarix.liveDataMqtt")
            System.clearProperty("quadarix.liveDataApi")
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A new server per test instance, stopped in stop after each test.
     */
    private val maps = MapsBackend(port = 0).start()

    @After
    fun stop() = maps.stop()

    /** Opens the indoor map from the page on [externalId] and waits until it shows the live state of its floor (the Food Court's occupancy). */
    private fun openIndoorMap(externalId: String = "A-101", check: (Host) -> Unit) {
        // Both URLs are set before the map opens, so they are in place when it starts fetching
        // live data.
        System.setProperty("quadarix.liveDataApi", maps.url)
        System.setProperty("quadarix.liveDataMqtt", broker.url)
        // prepare gives the Host this class's broker before the map is opened and the check runs.
        openIndoorMap(compose, maps.url, externalId, prepare = { it.broker = broker }) { host ->
            val screen = shownWhen(host) { "live: Food Court occupancy 12" in it }
            assertTrue(screen.toString(), "live: Food Court occupancy 12" in screen)
            check(host)
        }
    }

    /** The screen once [shown] holds for it, or after some seconds. */
    private fun shownWhen(host: Host, shown: (List<String>) -> Boolean) = shownWhen(host, Host::screen, shown)

    /** What [read] gives once [shown] holds for it, or after some seconds: the map redraws a marker some time after its live value arrives. */
    private fun <T> shownWhen(host: Host, read: (Host) -> T, shown: (T) -> Boolean): T {
        // At most 50 rounds of settle(5) bound the wait. The final read is returned even if shown
        // never held, so the caller's assertion reports the failure.
        repeat(50) {
            val value = read(host)
            if (shown(value)) return value
            host.settle(5)
        }
        return read(host)
    }

    /** The marker the renderer holds for a location: its icon id and its point. */
    private fun marker(host: Host, id: String): Pair<String?, Point?> =
        host.features("MIGeoJsonSource").firstOrNull { it.id() == id }.let { it?.getStringProperty("iconId") to it?.geometry() as Point? }

    @Test
    fun occupancyPublishedForARoomChangesItsValueAndBadge() = openIndoorMap { host ->
        val (icon, _) = marker(host, "room-store")
        host.live("occupancy", "Lorrania Store", "3")
        // Polls until the room's icon id differs from the old one, so the badge has been redrawn
        // before the asserts run.
        val redrawn = shownWhen(host, { marker(it, "room-store").first }) { it != icon }
        assertTrue(host.screen().toString(), "live: Lorrania Store occupancy 3" in host.screen())
        assertNotEquals(icon, redrawn)
    }

    @Test
    fun availabilityPublishedForARoomChangesItsValueAndBadge() = openIndoorMap { host ->
        val (icon, _) = marker(host, "room-store")
        // The published "false" must appear on the live line as "unavailable".
        host.live("availability", "Lorrania Store", "false")
        val redrawn = shownWhen(host, { marker(it, "room-store").first }) { it != icon }
        assertTrue(host.screen().toString(), "live: Lorrania Store availability unavailable" in host.screen())
        assertNotEquals(icon, redrawn)
    }

    @Test
    fun positionPublishedForARoomMovesItsMarker() = openIndoorMap { host ->
        host.live("position", "Lorrania Store", "45.52118,9.07345")
        host.settle()
        // The position is published as "lat,lng", and the live line reports it together with floor
        // 0.
        assertTrue(host.screen().toString(), "live: Lorrania Store position 45.52118,9.07345 floor 0" in host.screen())
        val point = marker(host, "room-store").second!!
        // The room's marker point must move to exactly the published coordinates.
        assertEquals(45.52118 to 9.07345, point.latitude() to point.longitude())
    }

    @Test
    fun positionPublishedForAPointMovesItsOneMarker() = openIndoorMap("A-102") { host ->
        host.live("position", "Coffee bar", "45.52112,9.07372")
        host.settle()
        // Counting features with this id proves that moving a point replaces its marker rather
        // than adding a second one.
        assertEquals(1, host.features("MIGeoJsonSource").count { it.id() == "poi-coffee" })
        val point = marker(host, "poi-coffee").second!!
        assertEquals(45.52112 to 9.07372, point.latitude() to point.longitude())
    }

    @Test
    fun occupancyBadgeTextIsDrawnWithTheDeviceFont() = openIndoorMap("A-102") { host ->
        val paint = TextPaint().apply { isAntiAlias = true; textSize = 28f; color = Color.WHITE; typeface = Typeface.createFromFile("/system/fonts/DroidSans.ttf") }
        // The reference badge is for 12, the Food Court's occupancy on opening.
        val badge = MPLiveBadge.getNaturalNumericBadge(12, paint, null)
        // The plain icon (24×24) is redrawn with the badge in it.
        val icon = shownWhen(host, { it.mapView()!!.getMapboxMap().getStyle()!!.images[marker(it, "room-food").first] }) {
            it != null && it.width >= badge.width && it.height >= badge.height
        }!!
        val b = IntArray(badge.width * badge.height).also { badge.getPixels(it, 0, badge.width, 0, 0, badge.width, badge.height) }
        // Pixels are ARGB ints stored in rows, so badge pixel k sits at column k % badge.width and
        // row k / badge.width. The check below tries every offset at which the badge fits. At an
        // offset, each badge pixel with alpha 255 (b[k] ushr 24) must equal the icon's pixel
        // there, and translucent badge pixels are skipped. For example, a 30-wide icon and a
        // 20-wide badge give x offsets 0 to 10.
        val i = IntArray(icon.width * icon.height).also { icon.getPixels(it, 0, icon.width, 0, 0, icon.width, icon.height) }
        // The badge's opaque pixels stand somewhere in the marker's icon.
        assertTrue((0..icon.width - badge.width).any { x -> (0..icon.height - badge.height).any { y ->
            b.indices.all { k -> b[k] ushr 24 != 255 || b[k] == i[(y + k / badge.width) * icon.width + x + k % badge.width] } } })
    }

    @Test
    fun updateOnATopicNotSubscribedChangesNothing() = openIndoorMap { host ->
        // The cinema is on the first floor, not the one shown: neither its state nor its update arrives.
        host.live("occupancy", "Cinema", "5")
        // The Pharmacy update, which must show, proves that updates reach the screen, so the
        // missing Cinema line is not just a delay.
        host.live("occupancy", "Pharmacy", "1")
        host.settle()
        val screen = host.screen()
        assertTrue(screen.toString(), "live: Pharmacy occupancy 1" in screen)
        assertFalse(screen.toString(), screen.any { line -> line.startsWith("live: Cinema") })
    }

    @Test
    fun domainEnabledAgainWhileTheMapIsStillGetsItsUpdates() = openIndoorMap { host ->
        val quadaRix = QuadaRix::class.java.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        val control = QuadaRix::class.java.getDeclaredMethod("getMapControl").apply { isAccessible = true }.invoke(quadaRix) as MapControl
        // Occupancy is disabled and re-enabled, with a settle in between, while the map stays
        // open. The next update must still arrive.
        control.disableLiveData("occupancy")
        host.settle()
        control.enableLiveData("occupancy")
        host.live("occupancy", "Pharmacy", "1")
        val screen = shownWhen(host) { "live: Pharmacy occupancy 1" in it }
        assertTrue(screen.toString(), "live: Pharmacy occupancy 1" in screen)
    }

    @Test
    fun updateOlderThanTheValueHeldChangesNothing() = openIndoorMap { host ->
        broker.publish(
            "mgw-venue/building-mgw/floor-0/room-food/occupancy",
            """{"id":"room-food","domainType":"occupancy","timestamp":"2024-12-31T09:00:00Z","properties":{"nrOfPeople":2}}"""
        )
        // This update is published after the stale one and shows once both have been handled. The
        // Food Court still showing 12 then means the older value of 2 was dropped.
        host.live("occupancy", "Pharmacy", "1")
        host.settle()
        val screen = host.screen()
        assertTrue(screen.toString(), "live: Pharmacy occupancy 1" in screen)
        assertTrue(screen.toString(), "live: Food Court occupancy 12" in screen)
    }
}
