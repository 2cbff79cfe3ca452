/*
 * Runs the SDK end to end under Robolectric against a local MapsBackend, printing one line per
 * call so a run's output can be read top to bottom. Every asynchronous SDK call goes through
 * await, which pumps the Robolectric main looper until the call's callback hands back a value. The
 * helper result builds on await for callbacks that deliver a value or an MIError, and turns a
 * missing value into an AssertionError. Calls that re-sync the locations are followed by
 * waitReady, so later reads see the new data. The SDK's shared QuadaRix state is torn down in
 * run's finally block.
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The SDK example (not a test: surefire doesn't pick this name up; build/sdk-example.sh runs it,
 * see README). Under Robolectric, against the maps backend stand-in, it loads the venue and makes
 * each of the SDK's other public calls once, printing what comes back. It sits in the SDK's
 * package because two of the services have no public entry: the distance matrix
 * (DistanceMatrixRequest) and the event log (LogManager, which posts when a map closes).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SdkExample {

    @Test
    fun run() {
        val maps = MapsBackend(port = 0).start()
        // An apiUrl already set as a system property is kept, so only an unset property is pointed
        // at the local backend's address.
        if (System.getProperty("quadarix.apiUrl") == null) System.setProperty("quadarix.apiUrl", maps.url)
        try {
            example(maps)
        } finally {
            // Runs whether or not the example threw: the SDK's static state is destroyed first,
            // then the backend is stopped.
            QuadaRix.destroy()
            maps.stop()
        }
    }

    private fun example(maps: MapsBackend) {
        val app = RuntimeEnvironment.getApplication()
        // The callback's MIError is null on success, which error() prints as "no error".
        val loaded = await<MIError?> { done -> QuadaRix.load(app, maps.solutionId) { done(it) } }
        // The !! throws here if load produced no venues, instead of carrying on with a missing
        // venue.
        val venue = QuadaRix.getVenues()!!.defaultVenue
        println("load ${maps.solutionId}: ${error(loaded)}; venue ${venue.name}, ${QuadaRix.getLocations().size} locations")

        // Search
        val food = search(MPQuery.Builder().setQuery("food").build(), MPFilter.Builder().setFloorIndex(0).build())
        // food.first can be null, and names() then prints "none"; a failed search is printed, not
        // thrown.
        println("search \"food\" on floor 0: ${food.first.names()} (error: ${error(food.second)})")
        val sushi = search(MPQuery.Builder().setQuery("sushi").build(), null)
        println("search \"sushi\" (no such place): ${sushi.first.names()} (error: ${error(sushi.second)})")

        // Arguments are latitude, longitude and floor index, the order the JSON test's desk point
        // also uses.
        val point = MPPoint(45.52115, 9.0737, 0.0)
        val geo = await<MPGeoCodeResult> { done -> QuadaRix.reverseGeoCode(point) { done(it) } }
        println("reverseGeoCode $point: rooms ${geo.rooms.names()}, buildings ${geo.buildings.names()}, venues ${geo.venues.names()}")

        // Display rules
        val foodCourt = QuadaRix.getLocationsByExternalIds(listOf("A-102")).single()
        println("display rule of ${foodCourt.name}: icon ${QuadaRix.getDisplayRule(foodCourt)!!.iconUrl}, fill ${QuadaRix.getDisplayRule(foodCourt)!!.polygonFillColor}")
        println("display rule of type Shop: icon ${QuadaRix.getDisplayRule("Shop")!!.iconUrl}")
        // A rule with only its fill colour set, for swapping into the food court's place and
        // removing again below.
        val red = MPDisplayRule("red-food-court").apply { setPolygonFillColor("#ff0000") }
        println("addDisplayRuleForLocation(${foodCourt.name}, fill #ff0000): ${QuadaRix.addDisplayRuleForLocation(foodCourt, red)}; fill now ${QuadaRix.getDisplayRule(foodCourt)!!.polygonFillColor}")
        // Printed after removal, so the output shows what getDisplayRule answers once the
        // location-specific rule is gone.
        println("removeDisplayRuleForLocation(${foodCourt.name}): ${QuadaRix.removeDisplayRuleForLocation(foodCourt)}; its rule now ${QuadaRix.getDisplayRule(foodCourt)}")
        println("main display rule: icon ${QuadaRix.getMainDisplayRule()!!.iconUrl}, label ${QuadaRix.getMainDisplayRule()!!.label}; default display rule: icon ${QuadaRix.getDefaultDisplayRule()!!.iconUrl}")

        // User roles and language: each re-syncs the locations.
        val roles = QuadaRix.getUserRoles()!!.userRoles
        println("user roles: ${roles.map { it.key }}")
        // Keeps only the role whose key is "staff", which triggers a re-sync, so waitReady must
        // run before the locations are read again.
        QuadaRix.applyUserRoles(roles.filter { it.key == "staff" })
        waitReady()
        println("applyUserRoles [staff]: ${QuadaRix.getLocations().size} locations, now with ${QuadaRix.getLocationsByExternalIds(listOf("B-202")).names()}")
        println("setLanguage it: ${QuadaRix.setLanguage("it")}")
        waitReady()
        println("locations in ${QuadaRix.getLanguage()}: ${QuadaRix.getLocations().names()}")

        // Bookings
        val bookings = MPBookingService.getInstance()
        // Credentials are set before any booking call, since every call below goes through this
        // same service instance.
        bookings.setAuthConfig(MPBookingAuthConfig("alice", "lorrania"))
        val cinema = QuadaRix.getLocationsByExternalIds(listOf("B-201")).single()
        val (from, to) = time("2030-05-04T18:00") to time("2030-05-04T20:00")
        // result throws AssertionError with the error text if the service answers no list, so
        // later lines can use bookable without null checks.
        val bookable = result<List<MPLocation>> { done -> bookings.getLocationsConfiguredForBooking { l, e -> done(l, e) } }
        println("bookable: ${bookable.names()}")
        val span = MPBookableQuery.Builder().setTimespan(from, to).build()
        println("available ${span(from, to)}: ${result<List<MPLocation>> { done -> bookings.getBookableLocations(span) { l, e -> done(l, e) } }.names()}")
        val movie = MPBooking.Builder().setLocation(cinema).setTimespan(from, to).setTitle("Movie night").build()
        // booked is never null here; its bookingID is reused for the cancel call further down.
        val booked = result<MPBooking> { done -> bookings.performBooking(movie) { l, e -> done(l, e) } }
        println("book ${cinema.name} ${span(from, to)} as alice: ${describe(booked)}")
        val again = MPBooking.Builder().setLocation(cinema).setTimespan(time("2030-05-04T19:00"), time("2030-05-04T21:00")).build()
        // A second booking overlapping the first by an hour. It uses await directly, so a refusal
        // is printed as an error instead of ending the run.
        println("book ${cinema.name} 19:00-21:00 too: ${await<String> { done -> bookings.performBooking(again) { b, e -> done(if (b != null) describe(b) else error(e)) } }}")
        // Asked again after the booking, so the two availability lines can be compared.
        println("available ${span(from, to)}: ${result<List<MPLocation>> { done -> bookings.getBookableLocations(span) { l, e -> done(l, e) } }.names()}")
        val alices = MPBookingsQuery.Builder().setOwnerId("alice").setTimespan(time("2030-05-04T00:00"), time("2030-05-05T00:00")).build()
        println("alice's bookings on 2030-05-04: ${result<List<MPBooking>> { done -> bookings.getBookingsUsingQuery(alices) { l, e -> done(l, e) } }.map { describe(it) }}")
        val cinemas = MPBookingsQuery.Builder().setLocation(cinema).setTimespan(time("2030-05-04T00:00"), time("2030-05-05T00:00")).build()
        println("${cinema.name}'s bookings on 2030-05-04: ${result<List<MPBooking>> { done -> bookings.getBookingsUsingQuery(cinemas) { l, e -> done(l, e) } }.map { describe(it) }}")
        println("cancel ${booked.bookingID}: ${describe(result<MPBooking> { done -> bookings.cancelBooking(booked) { l, e -> done(l, e) } })}")
        println("${cinema.name}'s bookings on 2030-05-04: ${result<List<MPBooking>> { done -> bookings.getBookingsUsingQuery(cinemas) { l, e -> done(l, e) } }.map { describe(it) }}")

        // Offline data sets
        val dataSets = MPDataSetCacheManager.getInstance()
        val dataSet = dataSets.addDataSetWithCachingScope(maps.solutionId, MPDataSetCacheScope.BASIC)
        println("data set ${dataSet.dataSetId}: scope ${dataSet.scope}, managed ${dataSets.managedDataSets.map { it.dataSetId }}")
        val synced = await<Int> { done ->
            dataSets.addMPDataSetCacheSyncListener { cache, status -> if (cache == dataSet && status >= 2) done(status) }
            dataSets.synchronizeDataSets(listOf(dataSet))
        }
        println("synchronizeDataSets: status $synced (2: done), ${dataSet.cacheItem.cacheSize} bytes on disk")
        // Of the four callbacks, only the item-size one hands over a result; the others are empty.
        val size = await<MPDataSetCacheItem> { done ->
            dataSets.getSyncSizesForDataSetCaches(listOf(dataSet), object : MPDataSetCacheManagerSizeListener {
                override fun onGettingSyncSizesWillStart() {}
                override fun onDataSetCacheSizeReady(dataSetCache: MPDataSetCache) {}
                override fun onDataSetCacheItemSizeReady(dataSetCacheItem: MPDataSetCacheItem) = done(dataSetCacheItem)
                override fun onGettingSyncSizesDone() {}
            })
        }
        println("sync size: ${size.syncSize} bytes (estimated for ${dataSet.scope})")
        // cacheSize is read again after removal, for comparison with the figure printed after the
        // sync.
        dataSets.removeDataSetCache(dataSet)
        println("removeDataSetCache: ${dataSet.cacheItem.cacheSize} bytes on disk, managed ${dataSets.managedDataSets.map { it.dataSetId }}")

        // Distance matrix, along the venue's routing graph
        val info = QuadaRix.getLocationsByExternalIds(listOf("P-01")).single()
        val destinations = QuadaRix.getLocationsByExternalIds(listOf("A-102", "B-201"))
        val matrix = result<MPDistanceMatrixResponse> { done ->
            DistanceMatrixRequest(venue.graphId).getMatrix(listOf(info.point), destinations.map { it.point }, { m, e -> done(m, e) }, true)
        }
        // Pairs each element with the destination at the same index, which relies on the elements
        // coming back in request order.
        matrix.rows.single().elements.zip(destinations).forEach { (element, to) ->
            println("distance matrix ${info.name} -> ${to.name}: ${element.status} ${element.distance?.text}, ${element.duration?.text}")
        }

        // The !! throws if the solution returns no authentication details.
        val auth = await<MPAuthDetails?> { done -> QuadaRix.getAuthenticationDetails(maps.solutionId) { done(it) } }!!
        println("getAuthenticationDetails: auth required ${auth.isAuthRequired}, issuer ${auth.authIssuer}, clients ${auth.authClients}")

        // Event logging: the app config enables it; the log package is posted when a map closes.
        println("event logging enabled by the app config: ${QuadaRix.getAppConfig()!!.loggingConfig.isEventLoggingEnabled}")
        // A fully set-up Activity gives the MapView a context to be created in.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val mapView = MapView(activity, MapInitOptions(activity, ResourceOptions.Builder().accessToken("token").build()))
        // The callback's error is ignored; the !! fails the run if no MapControl came back.
        val control = await<MapControl?> { done -> MapControl.create(MPMapConfig.Builder(activity, mapView.getMapboxMap(), mapView, maps.solutionId, true).build()) { c, _ -> done(c) } }!!
        // Closing the map is what makes the log package get posted.
        control.onDestroy()
        // Up to 400 rounds of 25 ms while no package has arrived. Once one is there, the remaining
        // rounds do nothing.
        repeat(400) { if (maps.services.logPackages.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        // Takes each package's "entries" array and each entry's "name"; the !! throws if either
        // key is missing.
        val events = maps.services.logPackages.flatMap { log -> log["entries"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content } }
        // eachCount tallies the names, for example [a, a, b] gives {a=2, b=1}.
        println("map closed: ${maps.services.logPackages.size} log package posted, ${events.size} events ${events.groupingBy { it }.eachCount()}")
    }

    /**
     * Wraps list and error into a Pair, so both reach the caller and a failed search is not
     * thrown.
     */
    private fun search(query: MPQuery, filter: MPFilter?) =
        await<Pair<List<MPLocation>?, MIError?>> { done -> QuadaRix.getLocationsAsync(query, filter) { l, e -> done(l to e) } }

    /**
     * An extension on a nullable list, so null prints "none"; its result type is Any, because it
     * is a list or a string.
     */
    private fun List<MPLocation>?.names() = this?.map { it.name } ?: "none"

    /**
     * Inside this class, calls to error() resolve to this member, not to the standard library's
     * error().
     */
    private fun error(error: MIError?) = if (error == null) "no error" else "error ${error.code} (status ${error.status})"

    /** Runs a call that answers a result or an error: the result, or the error as an exception. */
    private fun <T> result(call: ((T?, MIError?) -> Unit) -> Unit): T =
        await<Pair<T?, MIError?>> { done -> call { r, e -> done(r to e) } }.let { (r, e) -> r ?: throw AssertionError(error(e)) }

    /**
     * Falls back to locationID when the booking has no location object. trim drops the trailing
     * space left by a missing title.
     */
    private fun describe(booking: MPBooking) =
        "${booking.bookingID} ${booking.location?.name ?: booking.locationID} ${span(booking.startTime, booking.endTime)} ${booking.title ?: ""}".trim()

    /**
     * Parses minute-precision text as UTC; the !! turns a failed parse into an exception.
     */
    private fun time(text: String): Date = UTC.parse(text)!!

    /**
     * The end drops its date: 18:00 to 20:00 on one day gives "yyyy-MM-dd 18:00-20:00 UTC", and a
     * span over midnight shows only the end's time.
     */
    private fun span(from: Date, to: Date) = "${UTC.format(from).replace('T', ' ')}-${UTC.format(to).substringAfter('T')} UTC"

    /** Runs [start] and lets the main looper turn until its callback hands over the result. */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        // UNSET stands apart from every real answer, so a null answer such as a successful load's
        // MIError still counts as delivered.
        var result: Any? = UNSET
        // If the callback runs inside start itself, the loop below ends at once.
        start { result = it }
        // Up to 1200 rounds of 25 ms, about 30 seconds of sleep. return@repeat only skips the rest
        // of one round, so the rounds after an answer do nothing.
        repeat(1200) {
            if (result !== UNSET) return@repeat
            // Runs the tasks queued on the main looper, where callbacks posted to the main thread
            // are delivered.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        // Throws IllegalStateException "no answer" when the loop ran out without a callback.
        check(result !== UNSET) { "no answer" }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Lets a re-sync start and waits until the SDK is ready again. */
    private fun waitReady() {
        // Twenty rounds first give the re-sync time to start, so isReady is not read as true
        // before readiness has dropped.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        // Then up to 1200 rounds while not ready. If the SDK never becomes ready, this returns
        // anyway and does not fail.
        repeat(1200) { if (!QuadaRix.isReady()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
    }

    private companion object {
        /**
         * A plain object compared by identity, so no value a callback delivers can be equal to it.
         */
        val UNSET = Any()
        /**
         * Fixed to UTC, so the text times stand for the same instants on any machine. Locale.ROOT
         * keeps the digits and separators independent of the default locale.
         */
        val UTC = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}
