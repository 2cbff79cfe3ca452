/*
 * Stores a BottomBarStruct as JSON for DataStore, using the default kotlinx Json configuration.
 * readFrom reads the whole stream into a string before decoding it, and writeTo writes the encoded
 * JSON bytes.
 */
package it.galvotec.havanaecom.model.ui.webview

import androidx.datastore.core.Serializer
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object BottomBarStructDataSerializer : Serializer<BottomBarStruct> {
    override val defaultValue: BottomBarStruct = BottomBarStruct()

    override suspend fun readFrom(input: InputStream): BottomBarStruct {
        return try {
            Json.decodeFromString(
                BottomBarStruct.serializer(), input.readBytes().decodeToString()
            )
        } catch (serialization: Exception) {
            // Any read or decode failure, including an empty or malformed file, returns the
            // default struct instead of throwing.
            serialization.printStackTrace()
            defaultValue
        }
    }

    override suspend fun writeTo(t: BottomBarStruct, output: OutputStream) {
        // Only writing switches to the IO dispatcher.
        withContext(Dispatchers.IO) {
            output.write(
                Json.encodeToString(
                    BottomBarStruct.serializer(), t
                ).encodeToByteArray()
            )
        }

    }

}
