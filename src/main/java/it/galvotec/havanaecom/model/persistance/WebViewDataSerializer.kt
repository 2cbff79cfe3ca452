package it.galvotec.havanaecom.model.persistance

import androidx.datastore.core.Serializer
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Key/value pairs that the web page stores, kept as one JSON object in webview.json.
 */
object WebViewDataSerializer : Serializer<Map<String, String>> {
    private val mapSerializer = MapSerializer(String.serializer(), String.serializer())

    override val defaultValue: Map<String, String> = emptyMap()

    override suspend fun readFrom(input: InputStream): Map<String, String> {
        // As for the bottom bar, a missing or corrupt file reads as the default, an empty map.
        return try {
            Json.decodeFromString(mapSerializer, input.readBytes().decodeToString())
        } catch (serialization: Exception) {
            serialization.printStackTrace()
            defaultValue
        }
    }

    override suspend fun writeTo(t: Map<String, String>, output: OutputStream) {
        withContext(Dispatchers.IO) {
            output.write(Json.encodeToString(mapSerializer, t).encodeToByteArray())
        }
    }

}
