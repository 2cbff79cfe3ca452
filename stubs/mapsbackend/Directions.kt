/*
 * Stand-in for the indoor-maps SDK's routing service: the directions endpoint
 * {solutionId}/api/directions/{graphId}?origin=LAT,LNG,FLOOR&destination=LAT,LNG,FLOOR&mode=...,
 * served by MapsBackend. It routes over the venue's routing graph (graph.json): from the point
 * nearest the origin on an edge of its floor to the point nearest the destination on its floor,
 * along the shortest walk (edge distances); the route's legs part where the floor or the context
 * changes, one step an edge. It walks every way (mode, avoid and user roles are not read) and
 * answers ZERO_RESULTS when the graph joins no path between the two points.
 */
package mapsbackend

import java.io.File
import java.net.URLDecoder
import java.util.PriorityQueue
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Directions(private val graphFile: File) {

    private class Node(val lat: Double, val lng: Double, val floor: Int)

    private class Edge(val a: Int, val b: Int, val meters: Double, val highway: String, val context: String)

    /** The answer to a directions request for the graph [graphId]: status, content type and body. */
    fun answer(graphId: String, query: Map<String, String>): Triple<Int, String, ByteArray> {
        val graph = Json.parseToJsonElement(graphFile.readText()).jsonArray.map { it.jsonObject }
            .firstOrNull { it["graphId"]!!.jsonPrimitive.content.equals(graphId, ignoreCase = true) }
            ?: return Triple(404, "text/plain", "no graph $graphId".toByteArray())
        val body = route(graph, point(query["origin"]), point(query["destination"]))
        return Triple(200, "application/json", body.toString().toByteArray())
    }

    /** LAT,LNG,FLOOR as the SDK sends it. */
    private fun point(text: String?): Node {
        val (lat, lng, floor) = URLDecoder.decode(text.orEmpty(), "UTF-8").split(",")
        return Node(lat.toDouble(), lng.toDouble(), floor.toDouble().roundToInt())
    }

    private fun route(graph: JsonObject, origin: Node, destination: Node): JsonObject {
        val nodes = graph["nodeData"]!!.jsonArray.map { row ->
            val n = row.jsonArray.map { it.jsonPrimitive.int }
            Node(n[0] * 1e-7, n[1] * 1e-7, n[2])
        }
        val mapping = graph["edgeMapping"]!!.jsonObject
        val properties = mapping["properties"]!!.jsonArray.map { it.jsonPrimitive.content }
        val values = mapping["values"]!!.jsonArray
        fun text(property: String, row: List<Int>) =
            values[properties.indexOf(property)].jsonArray[row[properties.indexOf(property)]].jsonPrimitive.content
        val edges = graph["edgeData"]!!.jsonArray.map { edge ->
            val ends = edge.jsonArray[0].jsonArray.map { it.jsonPrimitive.int }
            val row = edge.jsonArray[1].jsonArray.map { it.jsonPrimitive.int }
            Edge(ends.first(), ends.last(), row[properties.indexOf("distance")] / 1000.0, text("highway", row), text("context", row))
        }
        // The two points join the graph as nodes of their own (ids n and n + 1) on their nearest edges.
        val links = HashMap<Int, MutableList<Pair<Int, Edge>>>()
        fun link(a: Int, b: Int, edge: Edge) {
            links.getOrPut(a) { ArrayList() } += b to edge
            links.getOrPut(b) { ArrayList() } += a to edge
        }
        edges.forEach { link(it.a, it.b, it) }
        val onEdge = listOf(origin, destination).map { p -> nearestEdge(p, nodes, edges) ?: return noRoute() }
        onEdge.forEachIndexed { i, (edge, t) ->
            link(nodes.size + i, edge.a, Edge(nodes.size + i, edge.a, t * edge.meters, edge.highway, edge.context))
            link(nodes.size + i, edge.b, Edge(nodes.size + i, edge.b, (1 - t) * edge.meters, edge.highway, edge.context))
        }
        if (onEdge[0].first === onEdge[1].first) {
            val (edge, t) = onEdge[0]
            link(nodes.size, nodes.size + 1, Edge(nodes.size, nodes.size + 1, Math.abs(onEdge[1].second - t) * edge.meters, edge.highway, edge.context))
        }
        val path = shortestPath(nodes.size, nodes.size + 1, links) ?: return noRoute()
        // The nodes' own positions, but the two points where they join their edges.
        val points = nodes + onEdge.map { at(it, nodes) }
        val legs = ArrayList<MutableList<JsonObject>>()
        var last: Pair<Int, String>? = null
        for ((from, edge) in path) {
            val to = if (edge.a == from) edge.b else edge.a
            val start = points[from]
            if (last != start.floor to edge.context) legs += ArrayList<JsonObject>()
            last = start.floor to edge.context
            legs.last() += buildJsonObject {
                put("geometry", buildJsonArray { add(coordinate(start)); add(coordinate(points[to])) })
                put("start_location", coordinate(start))
                put("end_location", coordinate(points[to]))
                put("distance", quantity(edge.meters, "m"))
                put("duration", quantity(edge.meters / WALKING_SPEED, "s"))
                put("travel_mode", "WALKING")
                put("highway", edge.highway)
                put("abutters", edge.context)
            }
        }
        return buildJsonObject {
            put("status", "OK")
            put("routes", buildJsonArray {
                add(buildJsonObject {
                    put("legs", buildJsonArray {
                        legs.forEach { steps ->
                            val meters = steps.sumOf { it["distance"]!!.jsonObject["value"]!!.jsonPrimitive.content.toDouble() }
                            add(buildJsonObject {
                                put("steps", JsonArray(steps))
                                put("distance", quantity(meters, "m"))
                                put("duration", quantity(meters / WALKING_SPEED, "s"))
                                put("start_location", steps.first()["start_location"]!!)
                                put("end_location", steps.last()["end_location"]!!)
                            })
                        }
                    })
                })
            })
        }
    }

    /** Dijkstra from [from] to [to]: the walk as (node left, edge taken) pairs, or null when none joins them. */
    private fun shortestPath(from: Int, to: Int, links: Map<Int, List<Pair<Int, Edge>>>): List<Pair<Int, Edge>>? {
        val cost = HashMap<Int, Double>().apply { put(from, 0.0) }
        val via = HashMap<Int, Pair<Int, Edge>>()
        val queue = PriorityQueue<Pair<Int, Double>>(compareBy { it.second }).apply { add(from to 0.0) }
        while (queue.isNotEmpty()) {
            val (node, c) = queue.poll()
            if (node == to) break
            if (c > cost[node]!!) continue
            for ((next, edge) in links[node].orEmpty()) {
                if (c + edge.meters < (cost[next] ?: Double.MAX_VALUE)) {
                    cost[next] = c + edge.meters
                    via[next] = node to edge
                    queue.add(next to c + edge.meters)
                }
            }
        }
        if (to !in cost) return null
        val walk = ArrayList<Pair<Int, Edge>>()
        var node = to
        while (node != from) {
            val (previous, edge) = via.getValue(node)
            walk.add(0, previous to edge)
            node = previous
        }
        return walk
    }

    /** The edge of the point's floor nearest it, and where along it (0..1) the point falls nearest. */
    private fun nearestEdge(p: Node, nodes: List<Node>, edges: List<Edge>): Pair<Edge, Double>? =
        edges.filter { nodes[it.a].floor == p.floor && nodes[it.b].floor == p.floor }
            .map { e -> e to along(p, nodes[e.a], nodes[e.b]) }
            .minByOrNull { (e, t) -> meters(p, at(e to t, nodes)) }

    private fun along(p: Node, a: Node, b: Node): Double {
        val k = cos(Math.toRadians(p.lat))
        val (dx, dy) = (b.lng - a.lng) * k to b.lat - a.lat
        val length = dx * dx + dy * dy
        return if (length == 0.0) 0.0 else (((p.lng - a.lng) * k * dx + (p.lat - a.lat) * dy) / length).coerceIn(0.0, 1.0)
    }

    private fun at(onEdge: Pair<Edge, Double>, nodes: List<Node>): Node {
        val (edge, t) = onEdge
        val (a, b) = nodes[edge.a] to nodes[edge.b]
        return Node(a.lat + (b.lat - a.lat) * t, a.lng + (b.lng - a.lng) * t, a.floor)
    }

    private fun meters(p: Node, q: Node): Double =
        EARTH_RADIUS * hypot(Math.toRadians(q.lng - p.lng) * cos(Math.toRadians((p.lat + q.lat) / 2)), Math.toRadians(q.lat - p.lat))

    private fun coordinate(p: Node) = buildJsonObject { put("lat", p.lat); put("lng", p.lng); put("zLevel", p.floor) }

    private fun quantity(value: Double, unit: String) = buildJsonObject { put("value", value); put("text", "${value.roundToInt()} $unit") }

    private fun noRoute() = buildJsonObject {
        put("status", "ZERO_RESULTS")
        put("error_message", "No route between origin and destination")
        put("routes", JsonArray(emptyList()))
    }

    private companion object {
        const val WALKING_SPEED = 1.4
        const val EARTH_RADIUS = 6371008.8
    }
}
