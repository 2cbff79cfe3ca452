package com.quadarix.core

import com.quadarix.core.errors.MIError
import com.quadarix.core.models.MPLatLng
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the device's routing (RouteCalculator over a route graph, as MPDirectionsService
 * uses it offline) rests on, on a way from O to Z that parts at A into A-B-D and the longer A-C-D.
 */
@RunWith(RobolectricTestRunner::class)
class IndoorRoutingTest {

    private val o = MPLatLng(45.0, 9.9998)
    private val a = MPLatLng(45.0, 10.0)
    private val b = MPLatLng(45.0002, 10.0003)
    private val c = MPLatLng(44.9996, 10.0003)
    private val d = MPLatLng(45.0, 10.0006)
    private val z = MPLatLng(45.0, 10.0008)
    private val points = listOf(o, a, b, c, d, z)
    private val ways = listOf(0 to 1, 1 to 2, 2 to 4, 1 to 3, 3 to 4, 4 to 5)

    private fun meters(p: MPLatLng, q: MPLatLng) = GeoMath.haversineDistance(p, q)

    /**
     * These ways (or [ways] between [points]) as the graph "g" the sync endpoint serves; [nodeAccess] restricts
     * nodes to roles, and without [edgeWaitTimes] the edges have no waittime column.
     */
    private fun graph(nodeAccess: String = "[]", points: List<MPLatLng> = this.points, ways: List<Pair<Int, Int>> = this.ways, edgeWaitTimes: Boolean = true): GraphResponse {
        val nodes = points.joinToString { "[${(it.lat * 1e7).roundToInt()},${(it.lng * 1e7).roundToInt()},0,0,0,0]" }
        val waitTime = if (edgeWaitTimes) ",0" else ""
        val edges = ways.joinToString { (u, v) -> "[[$u,$v],[${(meters(points[u], points[v]) * 1000).roundToInt()},0,0$waitTime]]" }
        val edgeMapping = if (edgeWaitTimes) """["distance","highway","context","waittime"],"values":[[],["corridor"],["InsideBuilding"],[]]"""
            else """["distance","highway","context"],"values":[[],["corridor"],["InsideBuilding"]]"""
        val json = """[{"graphId":"g","nodeLabels":[],
            "nodeMapping":{"properties":["waittime","boundary","barrier"],"values":[[],["none"],["none"]]},
            "edgeMapping":{"properties":$edgeMapping},
            "nodeData":[$nodes],"edgeData":[$edges],"nodeAccess":$nodeAccess,"edgeAccess":[],"flagMapping":[]}]"""
        @Suppress("UNCHECKED_CAST")
        return GraphResponse(MPJsonParser.parse(json, RouteGraphArrayTypeToken().type) as Array<RouteGraph>)
    }

    /** The route the device calculates over [graph] from [from] to [to] (on floor [toFloor]), and its error. */
    private fun route(graph: GraphResponse, from: MPLatLng, to: MPLatLng, toFloor: Double = 0.0): Pair<MPRoute?, MIError?> {
        val done = CountDownLatch(1)
        var result: Pair<MPRoute?, MIError?> = null to null
        val calculator = RouteCalculator()
        calculator.setGraph(graph)
        calculator.setDataSource(RouteObstacleFinder())
        calculator.setRouteListener { route, error -> result = route to error; done.countDown() }
        calculator.calculateRoute(MPPoint(from.lat, from.lng, 0.0), MPPoint(to.lat, to.lng, toFloor), "g")
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS))
        return result
    }

    private fun path(route: MPRoute) = route.legs.flatMap { leg -> leg.steps.flatMap { step -> step.geometry.map { it.latLng } } }

    private fun length(route: MPRoute) = route.legs.sumOf { it.distance.value }

    @Test
    fun routeTakesTheShortestWay() {
        val (route, error) = route(graph(), o, z)
        assertNull(error)
        assertTrue(path(route!!).toString(), b in path(route) && c !in path(route))
        assertEquals(meters(o, a) + meters(a, b) + meters(b, d) + meters(d, z), length(route), 1.0)
    }

    @Test
    fun routeTakesTheShortestWayWhenANodeIsReachedMoreCheaplyLater() {
        // From A the short spur S is searched before P. S reaches Q and R by long ways, R the cheaper;
        // then P reaches Q by a short way, and R is reached most cheaply through Q.
        val s = MPLatLng(44.9998, 10.0)
        val p = MPLatLng(45.00025, 10.00025)
        val q = MPLatLng(45.00035, 10.0004)
        val r = MPLatLng(45.0002, 10.00045)
        val end = MPLatLng(45.0002, 10.00065)
        val graph = graph(points = listOf(o, a, s, p, q, r, end), ways = listOf(0 to 1, 1 to 2, 1 to 3, 2 to 4, 2 to 5, 3 to 4, 4 to 5, 5 to 6))
        val (route, error) = route(graph, o, end)
        assertNull(error)
        assertEquals(path(route!!).toString(), meters(o, a) + meters(a, p) + meters(p, q) + meters(q, r) + meters(r, end), length(route), 1.0)
    }

    @Test
    fun edgesWithoutAWaitTimeTakeTheWalkingTimeOnly() {
        val (route, error) = route(graph(edgeWaitTimes = false), o, z)
        assertNull(error)
        assertEquals(length(route!!) / 1.4, route.legs.sumOf { it.duration.value }, 2.0)
    }

    @Test
    fun routeGoesAroundANodeTheUserMayNotPass() {
        // B is open to staff only; the user has no roles.
        val (route, error) = route(graph("""[{"restrictions":["staff"],"index":2}]"""), o, z)
        assertNull(error)
        assertTrue(path(route!!).toString(), c in path(route) && b !in path(route))
        assertEquals(meters(o, a) + meters(a, c) + meters(c, d) + meters(d, z), length(route), 1.0)
    }

    @Test
    fun startOffTheGraphIsProjectedOntoItsNearestEdge() {
        // 5 m north-west of the point 40 % along A-B: the route starts at that point and walks on to B.
        val onEdge = MPLatLng(a.lat + (b.lat - a.lat) * 0.4, a.lng + (b.lng - a.lng) * 0.4)
        val start = MPLatLng(onEdge.lat + 0.0000327, onEdge.lng - 0.0000436)
        val (route, error) = route(graph(), start, z)
        assertNull(error)
        val path = path(route!!)
        assertEquals(path.toString(), 0.0, meters(path.first(), onEdge), 0.1)
        assertEquals(meters(onEdge, b) + meters(b, d) + meters(d, z), length(route), 1.0)
    }

    @Test
    fun destinationWithNoWayToItGivesNoRouteButError3005() {
        // The end lies on floor 1, where no way runs.
        val (route, error) = route(graph(), o, z, toFloor = 1.0)
        assertNull(route)
        assertEquals(3005, error?.code)
    }
}
