/*
 * Runs the dashboard's media calls against a Backend started from the app's own app_config.json
 * before each test and stopped after it, with FileProvider's cached roots cleared on both sides.
 * dashboard stores session s-1, grants the permissions asked for, launches the launcher activity
 * and discards the start's intents before the test's commands. Results are read from Backend's
 * log, from files fetched back from Backend over HTTP, from the files dir, from started intents
 * and from the last script the web view evaluated. One test calls downloadFile directly, with no
 * activity.
 */
package it.lorrania.mgw

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.webkit.WebViewAssetLoader
import backend.Backend
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.sp.spName
import it.galvotec.havanaecom.model.state.DownloadFileState
import it.galvotec.havanaecom.model.system.HavanaApplication
import it.galvotec.havanaecom.network.di.NetworkModule
import it.galvotec.havanaecom.network.service.downloadFile
import it.galvotec.havanaecom.web.local.LocalPathHandler
import it.galvotec.havanaecom.web.utils.toWebViewUrl
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The dashboard's media jobs, each from the page's call, with the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DashboardMediaTest {

    /**
     * An empty rule launches nothing; ActivityScenario supplies the activity and Host gets the
     * rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun startServer() {
        forgetFileProviderRoots()
        // forConfig takes the asset's raw JSON text; the started server provides the port and log
        // the tests read.
        backend = Backend.forConfig(app.assets.open("app_config.json").reader().readText()).start()
    }

    @After
    fun stopServer() {
        // Stops the server before clearing the cache again.
        backend.stop()
        // Clearing after the test too keeps the next test from finding roots that point into this
        // test's files dir.
        forgetFileProviderRoots()
    }

    /** FileProvider keeps each authority's roots for the process, but each test has its own files dir. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** The dashboard of a signed-in user, with the [permissions] given; the start's own request drained. */
    private fun dashboard(vararg permissions: String, block: (Host) -> Unit) {
        // Session and permissions are set before launch because the dashboard reads them at start;
        // an empty permissions list grants nothing.
        app.getSharedPreferences(spName, 0).sessionID = "s-1"
        shadowOf(app).grantPermissions(*permissions)
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            val host = Host(compose, it)
            host.settle()
            shadowOf(app).clearNextStartedActivities()
            block(host)
        }
    }

    private fun Host.lastScript() = shadowOf(webView()!!).lastEvaluatedJavascript

    /**
     * Requests go to Backend's real port; HttpURLConnection's inputStream throws on an error
     * status, so a missing file fails the test here.
     */
    private fun fetch(path: String): ByteArray =
        (URL("http://localhost:${backend.port}/$path").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            inputStream.use { it.readBytes() }
        }

    @Test
    fun photoChosenFromTheGalleryIsUploaded() = dashboard { host ->
        val photo = File.createTempFile("shot", ".jpg").apply {
            // A real 16×16 JPEG, so the uploaded bytes can be compared byte for byte.
            ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", this)
        }
        host.run("js foto sent")
        host.run("tap Choose from gallery")
        host.run("photo ${photo.path}")
        // single fails unless exactly one upload was stored; its log line ends with the session it
        // carried.
        val stored = backend.log.single { it.startsWith("stored uploads/") }
        assertTrue(stored, stored.endsWith("session s-1)"))
        // Drops 'stored ' and keeps text up to the first space; a line such as 'stored
        // uploads/a.jpg (session s-1)' yields 'uploads/a.jpg'.
        assertArrayEquals(photo.readBytes(), fetch(stored.removePrefix("stored ").substringBefore(" ")))
        assertEquals("j_event('sent')", host.lastScript())
    }

    @Test
    fun downloadedFileOpensInAViewer() = dashboard { host ->
        host.js("download", listOf("http://localhost:8089/files/menu.pdf", "pdf"))
        host.settle()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The URL path files/menu.pdf is stored as login/files-menu.pdf and handed out through the
        // provider's content URI.
        assertEquals("content://it.lorrania.mgw.provider/files/login/files-menu.pdf", view.dataString)
        assertEquals("application/pdf", view.type)
        assertArrayEquals(fetch("files/menu.pdf"), File(app.filesDir, "login/files-menu.pdf").readBytes())
        // Backend saw the request carry session s-1.
        assertTrue(backend.log.toString(), "sent files/menu.pdf (session s-1)" in backend.log)
    }

    @Test
    fun failedDownloadShowsTheAlertAndKeepsNoFile() = dashboard { host ->
        host.run("js download http://localhost:1/files/menu.pdf pdf")
        assertTrue(host.screen().toString(), "text: Download failed" in host.screen())
        // The failure leaves no partial file and starts no viewer.
        assertFalse(File(app.filesDir, "login/files-menu.pdf").exists())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun downloadThatReportsItsProgressEndsWithTheFile() = runBlocking {
        val file = File.createTempFile("menu", ".pdf")
        val client = NetworkModule.provideHttpClient(Json)
        val states = client.downloadFile(app.getSharedPreferences(spName, 0), "http://localhost:${backend.port}/files/menu.pdf", file).toList()
        // Only the final state is checked; it must be Success, and the file must hold exactly
        // Backend's bytes.
        assertTrue(states.toString(), states.last() is DownloadFileState.Success)
        assertArrayEquals(fetch("files/menu.pdf"), file.readBytes())
    }

    @Test
    fun textDownloadedForThePageGoesBackToIt() = dashboard { host ->
        host.run("js downloadForWeb http://localhost:8089/files/news.txt news")
        // The text's newline and apostrophe come back escaped as \n and \'.
        assertEquals("j_event('news', 'Shops open until 22 today\\nThe chef\\'s menu at the Food Court')", host.lastScript())
    }

    @Test
    fun zipBundleIsUnpackedAndServedAtFile() = dashboard { host ->
        host.run("js updateZip http://localhost:8089/files/site.zip zip")
        assertEquals("j_event('zip', 'true')", host.lastScript())
        // The /file/ handler the web view's asset loader is given serves the unpacked bundle.
        val loader = WebViewAssetLoader.Builder().setDomain("localhost").addPathHandler("/file/", LocalPathHandler(app)).build()
        // WebViewAssetLoader matches only https URLs by default, hence the scheme here.
        val index = loader.shouldInterceptRequest(Uri.parse("https://localhost/file/index.html"))!!
        assertEquals("text/html", index.mimeType)
        // The bundle's own links point under /file/.
        assertTrue(index.data.reader().readText().contains("href=\"/file/style.css\""))
        // Offline, the dashboard is now loaded from it.
        val config = (app as HavanaApplication).appConfigInstance.config
        // With isOffline set, toWebViewUrl maps the dashboard address onto the /file/ path.
        assertEquals("http://localhost:8089/file/dashboard", config.dashboardURL.toWebViewUrl(config.copy(isOffline = true), app))
    }

    @Test
    fun failedZipUpdateKeepsTheOldBundle() = dashboard { host ->
        host.run("js updateZip http://localhost:8089/files/site.zip zip")
        // The second update fails on port 1 and answers 'false'.
        host.run("js updateZip http://localhost:1/files/site.zip zip")
        assertEquals("j_event('zip', 'false')", host.lastScript())
        // The first bundle's files remain in place.
        assertTrue(File(app.filesDir, "WebView/index.html").exists())
    }

    @Test
    fun qrCodeWithThePrefixReachesThePageAndOthersAreIgnored() = dashboard(Manifest.permission.CAMERA) { host ->
        host.run("js qrcode P- code Scan")
        assertTrue(host.screen().toString(), "text: Scan" in host.screen())
        host.run("scan X-1")
        // A code without the prefix sends nothing and leaves the scanner open.
        assertEquals(null, host.lastScript())
        assertTrue("text: Scan" in host.screen())
        host.run("scan P-42")
        // The whole code, prefix included, is sent, and the scanner closes.
        assertEquals("j_event('code', 'P-42')", host.lastScript())
        assertFalse("text: Scan" in host.screen())
    }

    @Test
    fun barcodeWithThePrefixReachesThePage() = dashboard(Manifest.permission.CAMERA) { host ->
        host.run("js barcode 12 code Barcode")
        assertTrue(host.screen().toString(), "text: Barcode" in host.screen())
        host.run("scan 12345")
        assertEquals(null, host.lastScript())
        // The same value sent with scan brought nothing, while scanbar delivers it, so this
        // scanner answers only to the host's scanbar frames.
        host.run("scanbar 12345")
        assertEquals("j_event('code', '12345')", host.lastScript())
        assertFalse("text: Barcode" in host.screen())
    }

    @Test
    fun shopMapAskedForTheLocationShowsTheShopsOnceGranted() = dashboard { host ->
        host.run("permissions deny")
        host.run("js maps shops")
        host.run("tap Allow location")
        host.run("permissions grant")
        // The shop's card appears once location is granted.
        assertTrue(host.screen().toString(), "button: Shop Navigli - Ripa di Porta Ticinese 7" in host.screen())
    }

    @Test
    fun shopMapCardSendsTheShopAction() = dashboard(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) { host ->
        host.run("js maps shops")
        assertTrue(host.screen().toString(), "button: Shop Navigli - Ripa di Porta Ticinese 7" in host.screen())
        host.run("tap Shop Navigli - Ripa di Porta Ticinese 7")
        // The card shows the shop's action button, labelled navigli; tapping it sends
        // 'shop-navigli' and closes the shop cards.
        assertTrue(host.screen().toString(), "button: navigli" in host.screen())
        host.run("tap navigli")
        assertEquals("j_event('shop-navigli')", host.lastScript())
        assertFalse(host.screen().any { it.startsWith("button: Shop") })
    }
}
