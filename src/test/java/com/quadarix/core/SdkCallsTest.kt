/*
 * Drives the SDK's public calls against a local maps backend that each test starts on its own.
 * Before each test, the SDK is pointed at that backend through a system property and loaded. After
 * each test, the SDK is destroyed and the server stopped. Asynchronous answers are collected by
 * pumping Robolectric's main looper. await polls until a callback stores a value. result builds on
 * await and also fails on a null value. waitReady polls isReady after a call that resyncs.
 */
package com.quadarix.core

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.ResourceOptions
import com.quadarix.core.errors.MIError
import com.quadarix.core.models.MPGeoCodeResult
import com.quadarix.mapbox.MPMapConfig
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mapsbackend.MapsBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Date
import kotlin.io.path.createTempDirectory

/** The SDK's other public calls, through the SDK's own code against the maps backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SdkCallsTest {

    /**
     * JUnit makes a new instance per test, so every test gets a fresh server. Because the port is
     * 0, the address is read back from maps.url rather than fixed.
     */
    private val maps = MapsBackend(port = 0).start()

    @Before
    fun load() {
        // Set before load so the SDK sends its requests to this test's backend.
        System.setProperty("quadarix.apiUrl", maps.url)
        // A null error means the load finished, so each test starts with the solution's data
        // synced.
        assertNull(await<MIError?> { done -> QuadaRix.load(RuntimeEnvironment.getApplication(), maps.solutionId) { done(it) } })
    }

    @After
    fun stop() {
        // Runs after failed tests too, so the next test loads into a destroyed SDK against its own
        // new backend.
        QuadaRix.destroy()
        maps.stop()
    }

    @Test
    fun searchFindsTheLocationsWhoseTextHasTheQueryWithinTheFilter() {
        val query = MPQuery.Builder().setQuery("food").build()
        // The filter keeps floor 0 only. The list and the error are packed into one pair so that
        // await returns both.
        val (found, error) = await<Pair<List<MPLocation>?, MIError?>> { done ->
            QuadaRix.getLocationsAsync(query, MPFilter.Builder().setFloorIndex(0).build()) { l, e -> done(l to e) }
        }
        // The food court by its name, the coffee bar by its category (Food).
        assertEquals(listOf("Food Court", "Coffee bar"), found!!.map { it.name })
        assertNull(error)
    }

    @Test
    fun searchWithNoMatchAnswersAnEmptyList() {
        // A null filter is accepted. A query with no match answers an empty list rather than null,
        // and no error.
        val (found, error) = await<Pair<List<MPLocation>?, MIError?>> { done ->
            QuadaRix.getLocationsAsync(MPQuery.Builder().setQuery("sushi").build(), null) { l, e -> done(l to e) }
        }
        assertEquals(emptyList<MPLocation>(), found)
        assertNull(error)
    }

    @Test
    fun reverseGeoCodeSortsTheLocationsAtAPointByKind() {
        // The point lies inside the food court, so exactly one location of each kind comes back:
        // room, building and venue.
        val result = await<MPGeoCodeResult> { done -> QuadaRix.reverseGeoCode(MPPoint(45.52115, 9.0737, 0.0)) { done(it) } }
        assertEquals(listOf("Food Court"), result.rooms.map { it.name })
        assertEquals(listOf("Lorrania Gateway"), result.buildings.map { it.name })
        assertEquals(listOf("Lorrania MGW"), result.venues.map { it.name })
    }

    @Test
    fun aLocationsDisplayRuleIsReplacedAndRemoved() {
        // The lookup reads the loaded data synchronously. single fails the test unless exactly one
        // location has this external id.
        val food = QuadaRix.getLocationsByExternalIds(listOf("A-102")).single()
        assertEquals("https://cdn.example/assets/icons/types/restaurant.png", QuadaRix.getDisplayRule(food)!!.iconUrl)
        // An added rule for the location takes over from the type's rule. Once removed,
        // getDisplayRule gives null rather than the type's rule again.
        assertTrue(QuadaRix.addDisplayRuleForLocation(food, MPDisplayRule("red").apply { setPolygonFillColor("#ff0000") }))
        assertEquals("#ff0000", QuadaRix.getDisplayRule(food)!!.polygonFillColor)
        assertTrue(QuadaRix.removeDisplayRuleForLocation(food))
        assertNull(QuadaRix.getDisplayRule(food))
        // The main and default rules stay as loaded, whatever happens to the location's own rule.
        assertEquals("{{name}}", QuadaRix.getMainDisplayRule()!!.label)
        assertEquals("default", QuadaRix.getDefaultDisplayRule()!!.id)
    }

    @Test
    fun applyingAUserRoleResyncsTheLocationsThatRoleMaySee() {
        // With no role applied, the staff-only location is absent from the loaded data.
        assertEquals(emptyList<MPLocation>(), QuadaRix.getLocationsByExternalIds(listOf("B-202")))
        // Only the staff role is applied. This starts a resync, so the lookup has to wait until
        // the SDK is ready again.
        QuadaRix.applyUserRoles(QuadaRix.getUserRoles()!!.userRoles.filter { it.key == "staff" })
        waitReady()
        assertEquals(listOf("Staff room"), QuadaRix.getLocationsByExternalIds(listOf("B-202")).map { it.name })
    }

    @Test
    fun settingALanguageResyncsTheLocationsInIt() {
        // A language the solution lacks is refused with false. A supported one returns true and
        // resyncs, hence the wait before the translated name is read.
        assertFalse(QuadaRix.setLanguage("de"))
        assertTrue(QuadaRix.setLanguage("it"))
        waitReady()
        assertEquals("it", QuadaRix.getLanguage())
        assertEquals("Area ristoro", QuadaRix.getLocationsByExternalIds(listOf("A-102")).single().name)
    }

    @Test
    fun aBookingTakesItsLocationUntilCancelled() {
        // The owner set here is the one the owner query below searches by.
        val bookings = MPBookingService.getInstance().apply { setAuthConfig(MPBookingAuthConfig("alice", null)) }
        val cinema = QuadaRix.getLocationsByExternalIds(listOf("B-201")).single()
        // One span serves every query, so the booking blocks exactly the span the bookable query
        // asks about.
        val (from, to) = Date(1904493600000) to Date(1904500800000)
        val free = MPBookableQuery.Builder().setTimespan(from, to).build()
        // Both locations are set up for booking, and before any booking both are free in the span.
        assertEquals(listOf("Food Court", "Cinema"), result<List<MPLocation>> { done -> bookings.getLocationsConfiguredForBooking { l, e -> done(l, e) } }.map { it.name })
        assertEquals(listOf("Food Court", "Cinema"), result<List<MPLocation>> { done -> bookings.getBookableLocations(free) { l, e -> done(l, e) } }.map { it.name })

        val booking = result<MPBooking> { done -> bookings.performBooking(MPBooking.Builder().setLocation(cinema).setTimespan(from, to).build()) { b, e -> done(b, e) } }
        assertEquals(cinema, booking.location)
        // Once the cinema is booked for the span, it drops out of the bookable list.
        assertEquals(listOf("Food Court"), result<List<MPLocation>> { done -> bookings.getBookableLocations(free) { l, e -> done(l, e) } }.map { it.name })
        val alices = MPBookingsQuery.Builder().setOwnerId("alice").setTimespan(from, to).build()
        assertEquals(listOf(booking.bookingID), result<List<MPBooking>> { done -> bookings.getBookingsUsingQuery(alices) { l, e -> done(l, e) } }.map { it.bookingID })

        // Cancelling answers the same booking. Afterwards, no booking remains on the cinema in
        // that span.
        assertEquals(booking.bookingID, result<MPBooking> { done -> bookings.cancelBooking(booking) { b, e -> done(b, e) } }.bookingID)
        val cinemas = MPBookingsQuery.Builder().setLocation(cinema).setTimespan(from, to).build()
        assertEquals(emptyList<MPBooking>(), result<List<MPBooking>> { done -> bookings.getBookingsUsingQuery(cinemas) { l, e -> done(l, e) } })
    }

    @Test
    fun bookingATakenSpanAnswersTheServicesError() {
        val bookings = MPBookingService.getInstance()
        val cinema = MPBooking.Builder().setLocation(QuadaRix.getLocationsByExternalIds(listOf("B-201")).single()).setTimespan(Date(1904493600000), Date(1904500800000)).build()
        // result fails on a null booking, so this first booking must succeed before the repeat is
        // tried.
        result<MPBooking> { done -> bookings.performBooking(cinema) { b, e -> done(b, e) } }
        val (again, error) = await<Pair<MPBooking?, MIError?>> { done -> bookings.performBooking(cinema) { b, e -> done(b to e) } }
        assertNull(again)
        // The SDK's error code and the backend's status are checked together as one pair.
        assertEquals(7000 to 409, error!!.code to error.status)
    }

    @Test
    fun aDataSetSyncsItsFilesAndGoesWithThem() {
        val manager = MPDataSetCacheManager.getInstance()
        val dataSet = manager.addDataSetWithCachingScope(maps.solutionId, MPDataSetCacheScope.BASIC)
        // The listener is added before synchronizeDataSets so no report is missed. It answers only
        // for this data set, and only once the status reaches 2.
        val status = await<Int> { done ->
            manager.addMPDataSetCacheSyncListener { cache, s -> if (cache == dataSet && s >= 2) done(s) }
            manager.synchronizeDataSets(listOf(dataSet))
        }
        assertEquals(2, status)
        assertTrue(dataSet.cacheItem.cacheSize > 0)
        // The data set's manifest estimates its JSON (24000) and images (1500), both in the BASIC scope.
        assertEquals(25500L, dataSet.cacheItem.syncSize)
        // Removing the cache empties its size and drops the data set from the manager's list.
        manager.removeDataSetCache(dataSet)
        assertEquals(0L, dataSet.cacheItem.cacheSize)
        assertEquals(emptyList<MPDataSetCache>(), manager.managedDataSets)
    }

    @Test
    fun closingAMapPostsTheEventLogTheAppConfigEnables() {
        closeAMap()
        // Each posted package holds an entries array. The event names from all packages are
        // flattened into one list.
        val events = maps.services.logPackages.flatMap { log -> log["entries"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content } }
        assertTrue(events.toString(), "SDK_LOADED" in events)
    }

    @Test
    fun closingAMapPostsNoEventLogWhenLoggingIsDisabled() {
        // Logging is switched off before the map opens, so the close posts no package at all.
        QuadaRix.disableEventLogging(true)
        closeAMap()
        assertEquals(emptyList<Any>(), maps.services.logPackages)
    }

    @Test
    fun distanceMatrixGivesTheWalksAlongTheRoutingGraph() {
        val info = QuadaRix.getLocationsByExternalIds(listOf("P-01")).single()
        val to = QuadaRix.getLocationsByExternalIds(listOf("A-102", "B-201"))
        val matrix = result<MPDistanceMatrixResponse> { done ->
            DistanceMatrixRequest(QuadaRix.getVenues()!!.defaultVenue.graphId).getMatrix(listOf(info.point), to.map { it.point }, { m, e -> done(m, e) }, true)
        }
        val elements = matrix.rows.single().elements
        // One origin gives one row holding one element per destination, in destination order. The
        // zip below relies on that order.
        assertEquals(listOf("OK", "OK"), elements.map { it.status })
        // A walk is no shorter than the straight line.
        elements.zip(to).forEach { (element, location) -> assertTrue(element.distance.value >= info.point.distanceTo(location.point)) }
    }

    @Test
    fun authenticationDetailsComeFromTheSolutionsGateway() {
        // The solution needs no authentication, so no issuer comes back.
        val details = await<MPAuthDetails?> { done -> QuadaRix.getAuthenticationDetails(maps.solutionId) { done(it) } }!!
        assertFalse(details.isAuthRequired)
        assertNull(details.authIssuer)
    }

    @Test
    fun authenticationDetailsOfAnUnknownSolutionAreNone() {
        // An unknown solution id answers null details through the callback rather than never
        // answering.
        assertNull(await<MPAuthDetails?> { done -> QuadaRix.getAuthenticationDetails("no-such-solution") { done(it) } })
    }

    @Test
    fun aSyncAnswerThatNeverParsesEndsTheLoadWithAnErrorAfterAFewRequests() {
        // The SDK loaded before the test is destroyed so it can load again from a second server
        // with broken data.
        QuadaRix.destroy()
        // The same venue, but its categories come as an object where a list belongs.
        val data = createTempDirectory().toFile().also { File("stubs/mapsbackend/venue").copyRecursively(it, overwrite = true) }
        // The copy's categories file is replaced by an empty object, so every categories answer
        // fails to parse.
        File(data, "categories.json").writeText("{}")
        val broken = MapsBackend(data, port = 0).start()
        try {
            System.setProperty("quadarix.apiUrl", broken.url)
            assertNotNull(await<MIError?> { done -> QuadaRix.load(RuntimeEnvironment.getApplication(), broken.solutionId) { done(it) } })
            // The load must end with an error. Counting the categories requests in the server's
            // log checks that the retries stop by 6.
            assertTrue(broken.log.toString(), broken.log.count { it.startsWith("GET /sync/categories") } <= 6)
        } finally {
            // Runs even when an assertion fails. The main backend is stopped separately in stop.
            broken.stop()
            data.deleteRecursively()
        }
    }

    @Test
    fun anImageThatFailsToLoadIsReportedEachTimeItIsAskedFor() {
        val url = "${maps.url}/assets/none.png"
        // The second round checks that a failed URL is not remembered as loaded: each request
        // reports an error again.
        repeat(2) {
            assertNotNull(await<MIError?> { done -> BitmapCache.getInstance().loadIconFromUrl(url, 1.0, { _, e -> done(e) }, 24.0, 24.0) })
            assertNotNull(await<MIError?> { done -> BitmapCache.getInstance().loadImageFromUrl(url, 24, 24) { _, e -> done(e) } })
        }
    }

    /** Opens a map of the venue and closes it, then waits a while for what that posts. */
    private fun closeAMap() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = MapView(activity, MapInitOptions(activity, ResourceOptions.Builder().accessToken("token").build()))
        // MapControl.create answers through a callback, and a null control fails the test here.
        val control = await<MapControl?> { done -> MapControl.create(MPMapConfig.Builder(activity, view.getMapboxMap(), view, maps.solutionId, true).build()) { c, _ -> done(c) } }!!
        control.onDestroy()
        // 40 rounds of idling plus a 25 ms sleep give about one second for what onDestroy posts.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
    }

    /**
     * Adapts a value-and-error callback and returns a non-null T. If the value is null, it throws
     * an AssertionError whose message carries the error. For example, done(null, e) ends the test
     * with "error " followed by e.
     */
    private fun <T> result(call: ((T?, MIError?) -> Unit) -> Unit): T =
        await<Pair<T?, MIError?>> { done -> call { r, e -> done(r to e) } }.let { (r, e) -> r ?: throw AssertionError("error $e") }

    /**
     * Starts the call with a callback that stores its answer, then polls up to 1200 times. Each
     * round idles the main looper, where Robolectric runs posted callbacks, then sleeps 25 ms, for
     * about 30 seconds at most.
     */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        var result: Any? = UNSET
        start { result = it }
        repeat(1200) {
            // return@repeat only leaves this round. The rounds left over just check and return, so
            // the waiting stops once answered.
            if (result !== UNSET) return@repeat
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        // A call that never answers fails here instead of returning UNSET cast to T.
        check(result !== UNSET) { "no answer" }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * The first 20 rounds always pump the looper before isReady is read, so the resync the caller
     * started has time to begin. Then up to 1200 rounds wait for ready. Unlike await, running out
     * does not fail here; the assertions that follow do.
     */
    private fun waitReady() {
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        repeat(1200) { if (!QuadaRix.isReady()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
    }

    private companion object {
        /**
         * A private object compared by identity, so no answer, null included, can be taken for "no
         * answer yet".
         */
        val UNSET = Any()
    }
}
