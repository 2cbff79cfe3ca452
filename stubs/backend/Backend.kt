/*
 * Stand-in for the app's backend (HTTP), run on this machine by the start command and the tests.
 * It answers the form posts the app sends to {base_url}/{it|en}/{path}, with the paths and field
 * names of the app's own app_config.json, in the shapes of the app's DTOs: {success, message, data}.
 * Routes are added by the route files beside this one; what a user would get by mail is written
 * to the server's log.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** One request: its path less the language prefix, its headers, form fields and raw body. */
class Request(
    val method: String,
    val path: String,
    val headers: Map<String, String>,
    val form: Map<String, String>,
    val body: ByteArray,
) {
    fun field(name: String): String = form[name] ?: ""
}

/** An answer: a status, a content type and a body. */
class Response(val status: Int, val contentType: String, val body: ByteArray) {
    companion object {
        fun json(element: JsonElement, status: Int = 200) =
            Response(status, "application/json", element.toString().toByteArray())

        /** The app's DTO shape: {success, message, data}. */
        fun result(success: Boolean, message: String? = null, data: JsonElement = JsonNull) =
            json(JsonObject(mapOf("success" to JsonPrimitive(success), "message" to JsonPrimitive(message), "data" to data)))

        fun bytes(bytes: ByteArray, contentType: String = "application/octet-stream") = Response(200, contentType, bytes)
    }
}

/**
 * The server. [config] is the app's app_config.json; route files read their paths and field names
 * from it.
 */
class Backend(val config: JsonObject, port: Int = DEFAULT_PORT) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = mutableMapOf<String, (Request) -> Response>()

    /** What the server wrote to its log, mails included. */
    val log = CopyOnWriteArrayList<String>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    /** The config object at a dotted path, e.g. "api.auth.login". */
    fun api(path: String): JsonObject =
        path.split(".").fold(config) { obj, key -> obj[key]!!.jsonObject }

    fun name(obj: JsonObject, key: String): String = obj[key]!!.jsonPrimitive.content

    /** Serves [path] (without the language prefix). */
    fun route(path: String, handler: (Request) -> Response) {
        routes[path.trim('/')] = handler
    }

    fun log(line: String) {
        log += line
        println("server: $line")
    }

    fun start(): Backend = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val segments = exchange.requestURI.path.trim('/').split("/")
        // {lang}/{path}: the app puts "it" or "en" first.
        val path = (if (segments.first() in LANGUAGES) segments.drop(1) else segments).joinToString("/")
        val body = exchange.requestBody.readBytes()
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val form = if (headers["content-type"]?.startsWith("application/x-www-form-urlencoded") == true) {
            parseForm(String(body))
        } else {
            exchange.requestURI.rawQuery?.let { parseForm(it) } ?: emptyMap()
        }
        val request = Request(exchange.requestMethod, path, headers, form, body)
        val response = try {
            routes[path]?.invoke(request) ?: Response(404, "text/plain", "not found".toByteArray())
        } catch (e: Exception) {
            log("error on $path: $e")
            Response(500, "text/plain", e.toString().toByteArray())
        }
        log("${exchange.requestMethod} /$path -> ${response.status}")
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
    }

    companion object {
        const val DEFAULT_PORT = 8089
        private val LANGUAGES = setOf("it", "en")

        fun parseForm(text: String): Map<String, String> =
            text.split("&").filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split("=", limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }

        /** A server for the app config text given, with every route file's routes. */
        fun forConfig(configText: String, port: Int = DEFAULT_PORT): Backend {
            val backend = Backend(Json.parseToJsonElement(configText).jsonObject, port)
            backend.configRoutes()
            AccountRoutes(backend)
            MediaRoutes(backend)
            return backend
        }
    }
}
