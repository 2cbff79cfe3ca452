/*
 * Stand-in for the media part of the app's backend: the photo upload (api.upload_image, a
 * multipart post whose file part is named as the config says), the map of shops (api.maps) and
 * the files the page has the app fetch by URL with a raw POST carrying the session header
 * (download, downloadForWeb, updateZip): a document, a text and a zip bundle of the offline site.
 * Files are kept in memory; an uploaded photo is stored under uploads/<its file name> and served
 * back there like the others. Each file sent is logged with the session header it came with.
 */
package backend

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class MediaRoutes(private val backend: Backend) {

    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()

    init {
        store("files/menu.pdf", "application/pdf", pdf("Menu of the day"))
        store("files/news.txt", "text/plain", "Shops open until 22 today\nThe chef's menu at the Food Court".toByteArray())
        store("files/site.zip", "application/zip", zip(
            "index.html" to "<html><head><link rel=\"stylesheet\" href=\"{{host}}style.css\"></head>" +
                "<body><h1>Offline site</h1><script src=\"{{host}}app.js\"></script></body></html>",
            "style.css" to "h1 { color: #009fe3; }",
            "app.js" to "document.title = 'Offline site';",
        ))

        val upload = backend.api("api.upload_image")
        backend.route(backend.name(upload, "url")) { req ->
            val part = multipart(req).firstOrNull { it.name == backend.name(upload, "file") }
            if (part?.fileName == null) {
                Response.result(false, "No file sent")
            } else {
                val path = "uploads/${part.fileName}"
                store(path, part.contentType ?: "application/octet-stream", part.body)
                backend.log("stored $path (${part.body.size} bytes, session ${session(req, upload)})")
                Response.result(true, "Photo received")
            }
        }

        backend.route(backend.name(backend.api("api.maps"), "url")) {
            Response.result(true, data = JsonObject(mapOf("list" to JsonArray(SHOPS.map { shop ->
                JsonObject(shop.mapValues { (_, v) -> if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) })
            }))))
        }
    }

    /** Keeps [bytes] at [path] and serves them there. */
    private fun store(path: String, contentType: String, bytes: ByteArray) {
        files[path] = contentType to bytes
        backend.route(path) { req ->
            backend.log("sent $path (session ${req.headers[backend.name(backend.config, "session_id_key").lowercase()]})")
            val (type, body) = files.getValue(path)
            Response.bytes(body, type)
        }
    }

    private fun session(req: Request, api: JsonObject) = req.headers[backend.name(api, "session_id").lowercase()]

    /** One part of a multipart/form-data body. */
    private class Part(val name: String?, val fileName: String?, val contentType: String?, val body: ByteArray)

    private fun multipart(req: Request): List<Part> {
        val boundary = req.headers["content-type"]?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return emptyList()
        val text = String(req.body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
            val head = chunk.substringBefore("\r\n\r\n", "").trim()
            if (head.isEmpty()) return@mapNotNull null
            val body = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val headers = head.lines().map { it.trim() }
            val disposition = headers.filter { it.startsWith("Content-Disposition", ignoreCase = true) }.joinToString(";")
            Part(
                name = Regex("""(?<!file)name="?([^";,]+)"?""").find(disposition)?.groupValues?.get(1),
                fileName = Regex("""filename="?([^";,]+)"?""").find(disposition)?.groupValues?.get(1),
                contentType = headers.firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(":")?.trim(),
                body = body.toByteArray(Charsets.ISO_8859_1),
            )
        }
    }

    companion object {
        /** The shops of the map, in the keys of the app's MapsDTO. */
        val SHOPS = listOf(
            mapOf("id" to 1, "nome" to "duomo", "titolo" to "Shop Duomo", "descrizione" to "Piazza del Duomo 1",
                "colore" to "009fe3", "action" to "shop-duomo", "lat" to 45.4642, "long" to 9.1900),
            mapOf("id" to 2, "nome" to "navigli", "titolo" to "Shop Navigli", "descrizione" to "Ripa di Porta Ticinese 7",
                "colore" to "e30613", "action" to "shop-navigli", "lat" to 45.4513, "long" to 9.1752),
            mapOf("id" to 3, "nome" to "brera", "titolo" to "Shop Brera", "descrizione" to "Via Brera 12",
                "colore" to "2e7d32", "action" to "shop-brera", "lat" to 45.4719, "long" to 9.1881),
        )

        /** A zip of the (name, text) entries given. */
        fun zip(vararg entries: Pair<String, String>): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                entries.forEach { (name, text) ->
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(text.toByteArray())
                    zip.closeEntry()
                }
            }
            return out.toByteArray()
        }

        /** A one-page PDF document showing [line]. */
        fun pdf(line: String): ByteArray {
            val stream = "BT /F1 18 Tf 72 720 Td ($line) Tj ET"
            val objects = listOf(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            )
            val out = StringBuilder("%PDF-1.4\n")
            val offsets = objects.mapIndexed { i, obj ->
                out.length.also { out.append("${i + 1} 0 obj\n$obj\nendobj\n") }
            }
            val xref = out.length
            out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
            out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            return out.toString().toByteArray(Charsets.ISO_8859_1)
        }
    }
}
