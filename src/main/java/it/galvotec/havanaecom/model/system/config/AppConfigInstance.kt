/*
 * Loads the app configuration once at construction: from the cached copy under filesDir/system
 * when that file exists, otherwise from the bundled app_config.json asset. fetchConfigFromWeb
 * later downloads a named JSON on the IO dispatcher and decodes it. It then writes the raw text to
 * the cache file and replaces the in-memory config, so the next construction starts from the
 * downloaded version. Text that fails to decode throws before the write, so it is never cached.
 */
package it.galvotec.havanaecom.model.system.config

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class AppConfigInstance(private val context: Context, private val json: Json) {
    /**
     * Only the constructor and a successful fetch assign this.
     */
    var config: AppConfig
        private set

    init {
        // Prefer the locally cached config, fall back to the bundled asset
        config = if (localConfigExist()) {
            val file = getLocalConfig()
            val jsonConfig = file.readText()
            json.decodeFromString(jsonConfig)
        } else {
            val inputStream = context.assets.open("app_config.json")
            val reader = InputStreamReader(inputStream, Charsets.UTF_8)
            val jsonConfig = reader.use { it.readText() }
            json.decodeFromString(jsonConfig)
        }
    }

    /**
     * Only checks for the file; getLocalConfig would create an empty file, and decoding that would
     * throw.
     */
    private fun localConfigExist() = File(context.filesDir, "system/app_config.json").exists()

    /**
     * Creates the directory and an empty file when missing, so the fetch always has a file to
     * write into.
     */
    private fun getLocalConfig(): File {
        val systemDirectory = File(context.filesDir, "system")
        if (!systemDirectory.exists()) {
            systemDirectory.mkdir()
        }
        val file = File(context.filesDir, "system/app_config.json")
        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }

    // Downloads the remote config, caches it locally and applies it; failures are only logged
    suspend fun fetchConfigFromWeb(remoteName: String) = withContext(Dispatchers.IO) {
        try {
            // The system property "remote.config.host" (scheme, host, port) points the fetch elsewhere,
            // e.g. at a stand-in server.
            val host = System.getProperty("remote.config.host", "https://remote.example")
            val url =
                URL("$host/remote-config-app/$remoteName.json")
            val connection = url.openConnection() as HttpURLConnection
            val jsonConfig = try {
                val `in` = BufferedReader(InputStreamReader(connection.getInputStream(), Charsets.UTF_8))
                `in`.use { it.readText() }
            } finally {
                // Runs even when reading throws; the exception still reaches the outer catch.
                connection.disconnect()
            }
            val newConfig = json.decodeFromString<AppConfig>(jsonConfig)
            val config = getLocalConfig()
            config.writeText(jsonConfig)
            this@AppConfigInstance.config = newConfig
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }
}
