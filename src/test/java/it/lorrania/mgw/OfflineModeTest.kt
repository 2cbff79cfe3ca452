package it.lorrania.mgw

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import backend.Backend
import it.galvotec.havanaecom.model.system.HavanaApplication
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** With an offline config the dashboard shows the page of the offline bundle. */
@RunWith(RobolectricTestRunner::class)
class OfflineModeTest {

    companion object {
        /** The stand-in server; its offline/ remote config is the one the app fetches at start. */
        lateinit var backend: Backend

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = startConfigServer("/offline")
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
    fun offlineDashboardIsServedFromTheBundleOnceUnpacked() {
        val app = RuntimeEnvironment.getApplication()
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            val host = Host(compose, it)
            // Polls at most 100 times, settling only while isOffline is still false. Once it turns
            // true, the remaining rounds do nothing.
            repeat(100) { if (!(app as HavanaApplication).appConfigInstance.config.isOffline) host.settle(1) }
            host.run("restart")
            // Before any bundle is unpacked, the page request answers status 0 with no content
            // type and no body.
            assertTrue(host.screen().toString(), host.screen().containsAll(listOf("url: https://localhost/assets/index.html", "page: status 0, null, no body")))
            host.run("js updateZip http://localhost:${backend.port}/files/site.zip cb")
            host.run("restart")
            val page = host.screen().first { line -> line.startsWith("page: ") }
            // The page must be HTML that links /file/style.css, which the next open then fetches
            // from the same bundle.
            assertTrue(page, page.startsWith("page: status 0, text/html, <html>") && "href=\"/file/style.css\"" in page)
            host.run("open https://localhost/file/style.css")
            assertTrue(host.screen().toString(), "page: status 0, text/css, h1 { color: #009fe3; }" in host.screen())
        }
    }
}
