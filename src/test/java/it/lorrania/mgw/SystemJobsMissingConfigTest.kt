/*
 * Checks that the app keeps the asset config when the remote one cannot be used. The class's
 * server answers 404 for remote-config-app/mgw.json from before the Application starts. One test
 * waits for that 404 in the server log, restarts, and expects no stored app_config.json and the
 * asset's dashboard URL. The other test serves an invalid body and fetches directly, restoring the
 * 404 route in finally so that a failed fetch cannot leave the bad route for the following tests.
 */
package it.lorrania.mgw

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import backend.Backend
import backend.Response
import it.galvotec.havanaecom.model.system.HavanaApplication
import it.galvotec.havanaecom.model.system.config.AppConfigInstance
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A remote config the server doesn't have leaves the asset's in use. */
@RunWith(RobolectricTestRunner::class)
class SystemJobsMissingConfigTest {

    companion object {
        /** The stand-in server, without the remote config; it starts before the Application. */
        lateinit var backend: Backend

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = startConfigServer { it.route("remote-config-app/mgw.json") { Response(404, "text/plain", "not found".toByteArray()) } }
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() {
            stopConfigServer(backend)
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun missingRemoteConfigLeavesTheAssetsInUse() {
        val app = RuntimeEnvironment.getApplication()
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            val host = Host(compose, it)
            // At most 100 single settles until the log holds the 404 answer. After that the loop
            // does nothing.
            repeat(100) { if (backend.log.none { line -> line.endsWith("/remote-config-app/mgw.json -> 404") }) host.settle(1) }
            host.run("restart")
            assertFalse(File(app.filesDir, "system/app_config.json").exists())
            // "dashboard" is the asset config's value. It appears as the last path segment of the
            // URL checked below.
            assertEquals("dashboard", (app as HavanaApplication).appConfigInstance.config.dashboardURL)
            assertTrue(host.screen().toString(), "url: http://localhost:8089/en/dashboard" in host.screen())
        }
    }

    @Test
    fun invalidRemoteConfigIsNotCachedAndTheNextStartUsesTheAssets() {
        val app = RuntimeEnvironment.getApplication() as HavanaApplication
        backend.route("remote-config-app/mgw.json") { Response(200, "application/json", "not json".toByteArray()) }
        try {
            // runBlocking waits for the suspend fetch, so the file check below sees its outcome.
            runBlocking { app.appConfigInstance.fetchConfigFromWeb(app.getRemoteAppConfigName()!!) }
        } finally {
            backend.route("remote-config-app/mgw.json") { Response(404, "text/plain", "not found".toByteArray()) }
        }
        assertFalse(File(app.filesDir, "system/app_config.json").exists())
        // A new AppConfigInstance reads the config the way a new start would. Getting the asset's
        // value proves the bad body was not stored.
        assertEquals("dashboard", AppConfigInstance(app, Json { ignoreUnknownKeys = true }).config.dashboardURL)
    }
}
