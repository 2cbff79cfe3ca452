/*
 * Route file of the maps backend stand-in: the indoor-maps SDK's other services, served by
 * MapsBackend.
 * - The booking service, {solutionId}/api/booking: GET bookable (the ids of the venue's locations
 *   marked "bookable" in locations.json), available?fromUtc=&toUtc= (those of them with no booking
 *   in the span, narrowed by venue, building, floor, room, category and locationType when given),
 *   userbookings?fromUtc=&toUtc=&userId= and locationbookings?fromUtc=&toUtc=&locationId= (the
 *   bookings in the span), POST a booking (201 with its new id; 409 when its location is not
 *   bookable or already booked in its span) and DELETE ?bookingId=&locationId= (200 with the
 *   booking cancelled, 404 when there is none). It keeps the bookings made while it runs; a booking
 *   belongs to its userID, else to the user whose access token (header user-access-token) made it.
 * - The event log, {key}/api/logPackage: keeps the log packages the SDK posts (403 for another key).
 * - The distance matrix, {solutionId}/api/distancematrix/{venue}?graphId=&origins=&destinations=
 *   (points LAT,LNG,FLOOR joined by '|'): for each origin a row, for each destination an element
 *   with the walking distance and time along the routing graph, as Directions routes them.
 * - The locations the sync serves a session: only those whose restrictions name one of the user
 *   roles asked (appUserRoleIds), or that have none, with their names in the language asked (lr)
 *   where translations.json has them.
 */
package mapsbackend

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.math.roundToInt

class SdkServices(private val data: File, private val solutionId: String) {

    private class Booking(val json: JsonObject, val owner: String) {
        fun text(key: String) = json[key]?.jsonPrimitive?.content
        val from: Instant = instant(text("fromUtc"), Instant.MIN)
        val to: Instant = instant(text("toUtc"), Instant.MAX)
    }

    private val bookings = CopyOnWriteArrayList<Booking>()

    /** The log packages the SDK posted, as it sent them. */
    val logPackages = CopyOnWriteArrayList<JsonObject>()

    /** Answers api/NAME... of [segments] (KEY/api/NAME...) with its raw [query]: status, content type and body. */
    fun answer(exchange: HttpExchange, segments: List<String>, query: Map<String, String>): Triple<Int, String, ByteArray> {
        val q = query.mapValues { URLDecoder.decode(it.value, "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString()
        return when {
            segments[2] == "logPackage" && segments.size == 3 ->
                if (segments[0] == solutionId) logPackage(Json.parseToJsonElement(body).jsonObject) else text(403, "unknown key")
            segments[0] != solutionId -> text(404, "not found")
            segments[2] == "booking" -> booking(exchange.requestMethod, segments.getOrNull(3), q, exchange.requestHeaders.getFirst("user-access-token"), body)
            segments[2] == "distancematrix" && segments.size == 4 -> matrix(q["graphId"].orEmpty(), q["origins"].orEmpty().split("|"), q["destinations"].orEmpty().split("|"))
            else -> text(404, "not found")
        }
    }

    /** The body of the sync file [file] for a session: the locations the user roles may see, named in the language asked. */
    fun sync(file: File, query: Map<String, String>): ByteArray {
        if (file.name != "locations.json") return file.readBytes()
        val roles = URLDecoder.decode(query["appUserRoleIds"].orEmpty(), "UTF-8").split(",")
        val names = Json.parseToJsonElement(File(data, "translations.json").readText()).jsonObject[query["lr"]]?.jsonObject
        return JsonArray(locations(file)
            .filter { location -> location["restrictions"]?.jsonArray.orEmpty().let { it.isEmpty() || it.any { role -> role.jsonPrimitive.content in roles } } }
            .map { location ->
                val name = names?.get(location["id"]!!.jsonPrimitive.content) ?: return@map location
                JsonObject(location + ("properties" to JsonObject(location["properties"]!!.jsonObject + ("name" to name))))
            }).toString().toByteArray()
    }

    private fun booking(method: String, name: String?, q: Map<String, String>, user: String?, body: String): Triple<Int, String, ByteArray> {
        val (from, to) = instant(q["fromUtc"], Instant.MIN) to instant(q["toUtc"], Instant.MAX)
        fun booked(locationId: String?) = bookings.filter { it.text("locationId") == locationId && it.from < to && from < it.to }
        return when {
            method == "POST" && name == null -> {
                val request = Json.parseToJsonElement(body).jsonObject
                val booking = Booking(JsonObject(request - "userID" + ("id" to JsonPrimitive("booking-${bookings.size + 1}"))), request["userID"]?.jsonPrimitive?.content ?: user.orEmpty())
                val clash = bookings.any { it.text("locationId") == booking.text("locationId") && it.from < booking.to && booking.from < it.to }
                if (bookable().none { it.id() == booking.text("locationId") } || clash) {
                    text(409, "location not available")
                } else {
                    bookings += booking
                    Triple(201, JSON, booking.json.toString().toByteArray())
                }
            }
            method == "DELETE" && name == null -> {
                val booking = bookings.firstOrNull { it.text("id") == q["bookingId"] && it.text("locationId") == q["locationId"] }
                if (booking == null) text(404, "no such booking") else Triple(200, JSON, booking.json.toString().toByteArray()).also { bookings -= booking }
            }
            name == "bookable" -> ids(bookable())
            name == "available" -> ids(bookable().filter { location ->
                val properties = location["properties"]!!.jsonObject
                fun has(key: String, value: String?) = value == null || properties[key]?.jsonPrimitive?.content == value
                has("venue", q["venue"]) && has("building", q["building"]) && has("floor", q["floor"]) && has("locationType", q["locationType"]) &&
                    (q["room"] == null || location.id() == q["room"]) && (q["category"] == null || properties["categories"]?.jsonObject?.containsKey(q["category"]) == true) &&
                    booked(location.id()).isEmpty()
            })
            name == "userbookings" -> list(bookings.filter { it.owner == q["userId"] && it.from < to && from < it.to })
            name == "locationbookings" -> list(booked(q["locationId"]))
            else -> text(404, "not found")
        }
    }

    private fun logPackage(log: JsonObject): Triple<Int, String, ByteArray> {
        logPackages += log
        val entries = log["entries"]?.jsonArray.orEmpty().map { it.jsonObject["name"]?.jsonPrimitive?.content }
        println("maps server: log package of ${entries.size} entries: $entries")
        return Triple(200, JSON, "{}".toByteArray())
    }

    private fun matrix(graphId: String, origins: List<String>, destinations: List<String>): Triple<Int, String, ByteArray> {
        val rows = origins.map { origin ->
            JsonObject(mapOf("elements" to JsonArray(destinations.map { destination ->
                val (status, type, body) = Directions(File(data, "graph.json")).answer(graphId, mapOf("origin" to origin, "destination" to destination))
                if (status != 200) return Triple(status, type, body)
                val route = Json.parseToJsonElement(body.decodeToString()).jsonObject
                val legs = route["routes"]!!.jsonArray.firstOrNull()?.jsonObject?.get("legs")?.jsonArray.orEmpty().map { it.jsonObject }
                fun total(key: String) = legs.sumOf { it[key]!!.jsonObject["value"]!!.jsonPrimitive.double }
                buildJsonObject {
                    put("status", route["status"]!!)
                    if (legs.isNotEmpty()) {
                        put("distance", buildJsonObject { put("value", total("distance")); put("text", "${total("distance").roundToInt()} m") })
                        put("duration", buildJsonObject { put("value", total("duration")); put("text", "${total("duration").roundToInt()} s") })
                    }
                }
            })))
        }
        return Triple(200, JSON, JsonObject(mapOf("status" to JsonPrimitive("OK"), "rows" to JsonArray(rows))).toString().toByteArray())
    }

    private fun locations(file: File = File(data, "locations.json")) = Json.parseToJsonElement(file.readText()).jsonArray.map { it.jsonObject }

    private fun bookable() = locations().filter { it["properties"]!!.jsonObject["bookable"]?.jsonPrimitive?.content == "true" }

    private fun JsonObject.id() = this["id"]!!.jsonPrimitive.content

    private fun ids(locations: List<JsonObject>) = Triple(200, JSON, JsonArray(locations.map { JsonPrimitive(it.id()) }).toString().toByteArray())

    private fun list(found: List<Booking>) = Triple(200, JSON, JsonArray(found.map { it.json }).toString().toByteArray())

    private fun text(status: Int, message: String) = Triple(status, "text/plain", message.toByteArray())

    private companion object {
        const val JSON = "application/json"

        /** An ISO 8601 time as the SDK sends it (e.g. 2030-05-04T18:00:00.000Z); [none] when there is none. */
        fun instant(text: String?, none: Instant): Instant =
            if (text.isNullOrEmpty() || text == "null") none else OffsetDateTime.parse(text).toInstant()
    }
}
