/*
 * Covers the app's system-level jobs under Robolectric. These are push messages and the
 * notification tap that hands the page its URL, token storage by MessagingService, the remote
 * config fetched at start, the connection-lost screen, the permissions requested at launch, and
 * the preferences backup. A config server started once for the class serves the remote config
 * before each test's Application is created. dashboard launches the launcher activity and settles
 * it before the body runs. ShadowFileBackupHelperBase is enabled only for the backup test and
 * supplies the file copying that the backup agent needs.
 */
package it.lorrania.mgw

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.backup.BackupDataInputStream
import android.app.backup.BackupDataOutput
import android.os.ParcelFileDescriptor
import android.os.ParcelFileDescriptor.MODE_CREATE
import android.os.ParcelFileDescriptor.MODE_READ_WRITE
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import backend.Backend
import backend.REMOTE_DASHBOARD_URL
import it.galvotec.havanaecom.model.service.SPBackupAgent
import it.galvotec.havanaecom.model.sp.notificationToken
import it.galvotec.havanaecom.model.sp.spName
import it.galvotec.havanaecom.model.system.HavanaApplication
import it.galvotec.havanaecom.model.system.config.AppConfigInstance
import it.lorrania.mgw.service.MessagingService
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.BackupAgentController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.BackupDataEntity
import org.robolectric.shadows.BackupDataInputBuilder
import org.robolectric.shadows.BackupDataOutputFactory

/** Push notifications, remote configuration, connection lost, permissions, backup. */
@RunWith(RobolectricTestRunner::class)
class SystemJobsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each test reads the Application that Robolectric created for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    companion object {
        /** The stand-in server, serving the remote config; it starts before each test's Application. */
        lateinit var backend: Backend

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = startConfigServer()
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() {
            stopConfigServer(backend)
        }
    }

    private fun dashboard(body: (Host) -> Unit) =
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            val host = Host(compose, it)
            // Settling first means the dashboard has loaded before the body sends its commands.
            host.settle()
            body(host)
        }

    @Test
    fun pushShowsNotificationWhoseTapOpensTheDashboardAtItsUrl() = dashboard { host ->
        host.run("push Sale | 20% off | http://localhost:8089/en/offers")
        val notification = host.notifications().last()
        assertEquals("Notifications", notification.channelId)
        // The small icon must be the app's icona drawable.
        assertEquals(R.drawable.icona, notification.smallIcon.resId)
        // The activity and the service made one channel, the one the notification is on.
        val channels = shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels
        assertEquals(listOf("Notifications"), channels.map { (it as NotificationChannel).id })

        host.run("tap-notification")
        // The tap reaches the page as a j_event call carrying "notifica" and the URL, read back as
        // the WebView's last evaluated script.
        assertEquals("j_event('notifica', 'http://localhost:8089/en/offers')", shadowOf(host.webView()).lastEvaluatedJavascript)

        // A second message opens its own URL, not the first one's.
        host.run("push News | New shop | http://localhost:8089/en/news")
        host.run("tap-notification")
        assertEquals("j_event('notifica', 'http://localhost:8089/en/news')", shadowOf(host.webView()).lastEvaluatedJavascript)
    }

    @Test
    fun pageGetsTheNotificationUrlOnlyOnce() = dashboard { host ->
        host.run("push Sale | 20% off | http://localhost:8089/en/offers")
        host.run("tap-notification")
        val web = host.webView()!!
        assertEquals("j_event('notifica', 'http://localhost:8089/en/offers')", shadowOf(web).lastEvaluatedJavascript)
        web.evaluateJavascript("other()", null)
        shadowOf(web).webViewClient.onPageFinished(web, "http://localhost:8089/en/offers")
        host.settle()
        // Another script runs and the page finishes loading again. If the URL were sent again on
        // onPageFinished, the last script would be the j_event rather than other().
        assertEquals("other()", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun newTokenIsStoredUnderToken() {
        // The service is built through Robolectric and onNewToken is called directly, so only the
        // storing of the token is exercised.
        Robolectric.buildService(MessagingService::class.java).create().get().onNewToken("t-2")
        assertEquals("t-2", app.getSharedPreferences(spName, 0).notificationToken)
    }

    /**
     * Polls at most 100 settles until the running config has switched to the remote one, then
     * reads the config through a new AppConfigInstance, as the next start would.
     */
    @Test
    fun remoteConfigIsFetchedAndUsedAtTheNextStart() = dashboard { host ->
        // The fetch started by the Application's onCreate replaces the config once it has stored it.
        repeat(100) { if ((app as HavanaApplication).appConfigInstance.config.dashboardURL != REMOTE_DASHBOARD_URL) host.settle(1) }
        // The next start reads the stored one.
        assertEquals(REMOTE_DASHBOARD_URL, AppConfigInstance(app, Json { ignoreUnknownKeys = true }).config.dashboardURL)
        // The restart reloads the dashboard from the stored config, so its URL ends in
        // REMOTE_DASHBOARD_URL.
        host.run("restart")
        assertTrue(host.screen().toString(), "url: http://localhost:8089/en/$REMOTE_DASHBOARD_URL" in host.screen())
    }

    @Test
    fun droppingConnectivityShowsTheConnectionLostScreen() = dashboard { host ->
        host.run("connection off")
        // The connection-lost text must already be on the screen read right after the command.
        assertTrue(host.screen().toString(), "text: Connection lost" in host.screen())
    }

    @Test
    fun restoredConnectivityLeavesTheDashboard() = dashboard { host ->
        host.run("connection on")
        // Turning the connection on while already online must leave the dashboard as it is: no
        // connection-lost text and the WebView still present.
        assertFalse(host.screen().toString(), "text: Connection lost" in host.screen())
        assertTrue(host.screen().toString(), host.webView() != null)
    }

    @Test
    fun startAsksForLocationCameraAndNotifications() {
        // The list is ordered, so the launch must request exactly these four permissions in this
        // order.
        val permissions = listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS
        )
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            it.onActivity { activity ->
                assertEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            }
        }
    }

    @Test
    @Config(shadows = [ShadowFileBackupHelperBase::class])
    fun backupRoundTripsThePreferencesUnderSessionId() {
        val preferences = app.getSharedPreferences(spName, 0)
        // commit writes synchronously, so the XML file read next already holds s-9.
        preferences.edit().putString("session_id", "s-9").commit()
        val file = File(app.dataDir, "shared_prefs/$spName.xml")
        // The file's bytes before backup, which the restore must reproduce byte for byte.
        val saved = file.readBytes()
        val agent = BackupAgentController.of(SPBackupAgent()).create().get()
        // The state file is created if missing, and the same descriptor serves as new state for
        // both the backup and the restore.
        val state = ParcelFileDescriptor.open(File(app.cacheDir, "state"), MODE_CREATE or MODE_READ_WRITE)

        val output = BackupDataOutputFactory.newInstance()
        // A null old state, as on a first backup.
        agent.onBackup(null, output, state)
        val entity = shadowOf(output).entities.single()
        assertEquals("session_id:$spName", entity.key())

        // Deleting the file makes the byte comparison depend on the restore having written it.
        file.delete()
        // The restore input is built from the entity just produced. The 1 is the app version code
        // that onRestore receives.
        agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create(entity.key(), entity.data())).build(), 1, state)
        assertArrayEquals(saved, file.readBytes())
    }
}

/**
 * The platform's native file copying behind FileBackupHelperBase, which Robolectric leaves empty:
 * a backup writes each file as one entity under its key, a restore writes the entity to the file.
 */
@Implements(className = "android.app.backup.FileBackupHelperBase")
class ShadowFileBackupHelperBase {

    @Implementation
    fun writeFile(file: File, data: BackupDataInputStream): Boolean {
        // Reads data.size() bytes of the entity and overwrites the file with them, then reports
        // success.
        file.writeBytes(ByteArray(data.size()).also { data.read(it) })
        return true
    }

    companion object {
        @JvmStatic
        @Implementation
        fun performBackup_checked(
            oldState: ParcelFileDescriptor?, data: BackupDataOutput, newState: ParcelFileDescriptor,
            files: Array<String>, keys: Array<String>
        ) {
            // Files and keys are paired by index, and zip stops at the shorter array. Each file is
            // written as a header carrying its byte size, followed by its data, the order
            // BackupDataOutput needs.
            files.zip(keys).forEach { (file, key) ->
                val bytes = File(file).readBytes()
                data.writeEntityHeader(key, bytes.size)
                data.writeEntityData(bytes, bytes.size)
            }
        }
    }
}
