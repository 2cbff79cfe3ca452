/*
 * Stand-in for the indoor-maps SDK's backend (HTTP): the solution gateway ({solutionId}/api), the
 * sync endpoints (sync/solutions, appconfig, venues, buildings, categories, appuserroles, graph,
 * routelayer, derivedgeometry, locations, dataset), the directions endpoint (Directions.kt) and the
 * icon host, run on this machine by the start command and the tests; the SDK reaches it through
 * its setting quadarix.apiUrl. It serves one solution, the venue data set in the venue/ folder
 * beside this file (one JSON file an endpoint), answering 304 when the If-Modified-Since date the
 * SDK sends from its cache is not older than the file, and 404 for any other solution id.
 */
package mapsbackend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MapsBackend(private val data: File = File("stubs/mapsbackend/venue"), port: Int = DEFAULT_PORT) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The id of the one solution served: the "id" of its solutions.json. */
    val solutionId: String =
        Json.parseToJsonElement(File(data, "solutions.json").readText()).jsonObject["id"]!!.jsonPrimitive.content

    /** One line a request: method, path and status. */
    val log = CopyOnWriteArrayList<String>()

    /** The SDK's other services (bookings, event log, distance matrix) and what the sync serves a session: SdkServices.kt. */
    val services = SdkServices(data, solutionId)

    val port: Int get() = server.address.port

    /** The address the SDK's setting quadarix.apiUrl takes to reach this server. */
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): MapsBackend = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate { (it.split("=", limit = 2) + "").let { p -> p[0] to p[1] } }
        val segments = path.split("/")
        var lastModified: Instant? = null
        val (status, type, body) = when {
            // The gateway pings each backend URL it names to measure its latency.
            path.isEmpty() -> Triple(200, "text/plain", "ok".toByteArray())
            segments.size == 2 && segments[1] == "api" ->
                if (segments[0] == solutionId) Triple(200, JSON, gateway().toByteArray()) else notFound()
            segments.size == 4 && segments[0] == solutionId && segments[2] == "directions" -> Directions(File(data, "graph.json")).answer(segments[3], query)
            segments.size == 2 && segments[0] == "sync" -> {
                val file = File(data, "${segments[1]}.json")
                if (query["solutionId"] != solutionId || !file.isFile) {
                    notFound()
                } else {
                    lastModified = Instant.ofEpochSecond(file.lastModified() / 1000)
                    val since = exchange.requestHeaders.getFirst("If-Modified-Since")?.let { parseDate(it) }
                    if (since != null && !lastModified.isAfter(since)) Triple(304, JSON, ByteArray(0)) else Triple(200, JSON, services.sync(file, query))
                }
            }
            path.startsWith("assets/icons/") && path.endsWith(".png") -> Triple(200, "image/png", icon())
            segments.size == 2 && segments[0] == "api" -> liveData(File(data, "livedata.json"), solutionId, segments[1], query)
            segments.size >= 3 && segments[1] == "api" -> services.answer(exchange, segments, query)
            else -> notFound()
        }
        log("${exchange.requestMethod} /$path -> $status")
        exchange.responseHeaders.add("Content-Type", type)
        lastModified?.let { exchange.responseHeaders.add("Last-Modified", HTTP_DATE.format(it.atZone(ZoneOffset.UTC))) }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    private fun log(line: String) {
        log += line
        println("maps server: $line")
    }

    /** This server is the solution's one backend; no sign-in is needed. */
    private fun gateway(): String =
        """{"authIssuer":null,"authRequired":false,"authClients":[],"backendUrls":["$url"],"sessionToken":"session-$solutionId"}"""

    private fun notFound() = Triple(404, "text/plain", "not found".toByteArray())

    private fun parseDate(text: String): Instant? =
        try {
            ZonedDateTime.parse(text, HTTP_DATE).toInstant()
        } catch (e: Exception) {
            null
        }

    /** A marker icon: a filled blue circle, 24 pixels wide. */
    private fun icon(): ByteArray {
        val image = BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            color = Color(0x2f, 0x5f, 0xbf)
            fillOval(2, 2, 20, 20)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        const val DEFAULT_PORT = 8090
        private const val JSON = "application/json"
        private val HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME
    }
}
