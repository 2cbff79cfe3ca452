/*
 * Checks the dashboard's JavaScript bridge end to end: most tests store a session id, launch the
 * app's launcher activity, let the Host settle and discard the intents the start queued, then
 * issue Host commands and check the screen lines, the last script evaluated on the web view or the
 * next started activity. Two tests skip the activity. One reaches the app's repository through its
 * generated component by reflection and checks the bottom bar decoder. The other builds a
 * JavaScriptInterface whose callback captures the JSActions it emits.
 */
package it.lorrania.mgw

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import it.galvotec.havanaecom.data.repository.AppRepository
import it.galvotec.havanaecom.data.R
import it.galvotec.havanaecom.model.sp.notificationToken
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.sp.spName
import it.galvotec.havanaecom.web.js.JSActions
import it.galvotec.havanaecom.web.js.JavaScriptInterface
import it.galvotec.havanaecom.web.js.loadJEvent
import javax.inject.Provider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The web page's JavaScript calls, each through the real dashboard. */
@RunWith(RobolectricTestRunner::class)
class DashboardBridgeTest {

    /**
     * An empty rule launches no activity; the activity comes from ActivityScenario in dashboard,
     * and the rule is only handed to each Host.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is private; sessionID and notificationToken read and write this same file, so values
     * set here before launch are what the app sees.
     */
    private val sp = app.getSharedPreferences(spName, 0)

    /** The dashboard of a signed-in user (no login over it), the start's permission request drained. */
    private fun dashboard(block: (Host) -> Unit) {
        // Written before launch because the dashboard reads the session at start.
        sp.sessionID = "s-1"
        // use closes the scenario when block returns or throws, so no activity outlives its test.
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            val host = Host(compose, it)
            host.settle()
            // Drops the intents queued during start, so started() returns only what the test's own
            // calls launched.
            shadowOf(app).clearNextStartedActivities()
            block(host)
        }
    }

    /**
     * Holds only the most recent script, so each check follows its call directly; null means
     * nothing has been evaluated since launch.
     */
    private fun Host.lastScript() = shadowOf(webView()!!).lastEvaluatedJavascript

    /**
     * Settles first so the call's work has run; nextStartedActivity removes one intent per call
     * and gives null when none is queued.
     */
    private fun Host.started(): Intent {
        settle()
        return shadowOf(app).nextStartedActivity
    }

    private fun Host.buttons() = screen().filter { it.startsWith("button:") }

    @Test
    fun bottomBarShowsItemsAndTapSendsItsEvent() = dashboard { host ->
        host.run("js bottombarItems {\"type\":\"normal\",\"buttons\":[{\"id\":0,\"label\":\"Home\",\"jEvent\":\"home\",\"icon\":\"\"},{\"id\":1,\"label\":\"Map\",\"jEvent\":\"mappa\",\"icon\":\"\"}]}")
        // The first item starts out selected.
        assertEquals(listOf("button: Home (selected)", "button: Map"), host.buttons())
        host.run("tap Map")
        // The tap sends the 'bottombar' event with the item's jEvent, here 'mappa', and moves the
        // selection.
        assertEquals("j_event('bottombar', 'mappa')", host.lastScript())
        assertEquals(listOf("button: Home", "button: Map (selected)"), host.buttons())
        // false removes every button; true brings both items back, so the items outlive the
        // hiding.
        host.run("js bottombar false")
        assertEquals(emptyList<String>(), host.buttons())
        host.run("js bottombar true")
        assertEquals(2, host.buttons().size)
    }

    @Test
    fun floatingBarTapOnTheFloatingButtonSendsItsEvent() = dashboard { host ->
        host.run("js bottombarItems {\"type\":\"floating\",\"floatingid\":1,\"buttons\":[{\"id\":0,\"label\":\"Home\",\"jEvent\":\"home\",\"icon\":\"\"},{\"id\":1,\"label\":\"Scan\",\"jEvent\":\"qrcode\",\"icon\":\"\"}]}")
        // With type floating, the item whose id equals floatingid (1) is shown with an empty
        // label, so it is tapped by position as #2.
        assertEquals(listOf("button: Home (selected)", "button: "), host.buttons())
        host.run("tap #2")
        assertEquals("j_event('bottombar', 'qrcode')", host.lastScript())
    }

    @Test
    fun emptyBarHidesTheBar() = dashboard { host ->
        host.run("js bottombarItems {\"type\":\"normal\",\"buttons\":[{\"id\":0,\"label\":\"Home\",\"jEvent\":\"home\",\"icon\":\"\"}]}")
        // The second call replaces the first, and an empty list hides the bar instead of showing
        // it empty.
        host.run("js bottombarItems {\"type\":\"normal\",\"buttons\":[]}")
        assertEquals(emptyList<String>(), host.buttons())
    }

    @Test
    fun barIconsFollowTheItemsEvent() {
        // The private field appRepositoryProvider gives the repository instance the app itself
        // uses; renaming that field in the generated component breaks this test.
        val component = (app as MGWApplication).generatedComponent()
        @Suppress("UNCHECKED_CAST")
        val repository = (component.javaClass.getDeclaredField("appRepositoryProvider").apply { isAccessible = true }
            .get(component) as Provider<AppRepository>).get()
        val bar = repository.decodeBottomBar("{\"buttons\":[{\"id\":0,\"label\":\"Map\",\"jEvent\":\"mappa\",\"icon\":\"\"},{\"id\":1,\"label\":\"X\",\"jEvent\":\"other\",\"icon\":\"\"}]}")
        // Both icons are empty, so the drawable follows jEvent alone: 'mappa' gets
        // R.drawable.mappa, and the unmatched 'other' gets R.drawable.vuoto.
        assertEquals(listOf(R.drawable.mappa, R.drawable.vuoto), bar.buttons.map { it.localImage })
    }

    @Test
    fun loadingShowsTheSpinnerAndReloadReloadsThePage() = dashboard { host ->
        host.run("js loading true")
        assertTrue("progress" in host.screen())
        host.run("js loading false")
        assertFalse("progress" in host.screen())
        host.run("js reload")
        // Exactly one reload call proves the command reached the web view once.
        assertEquals(1, shadowOf(host.webView()!!).reloadInvocations)
    }

    @Test
    fun alertShowsTitleThenText() = dashboard { host ->
        host.run("js alert Title Text")
        // Order matters: title, then text, then Close and OK.
        assertEquals(listOf("text: Title", "text: Text", "button: Close", "button: OK"), host.screen().take(4))
        host.run("tap OK")
        assertFalse("text: Title" in host.screen())
    }

    @Test
    fun confirmCallsBackAndCancelCloses() = dashboard { host ->
        host.run("js confirm Sure? Really cb1")
        assertEquals(listOf("text: Sure?", "text: Really"), host.screen().take(2))
        host.run("tap Cancel")
        assertFalse("text: Sure?" in host.screen())
        // Cancel closes without sending anything; only Confirm sends the callback, with no further
        // argument.
        assertEquals(null, host.lastScript())
        host.run("js confirm Sure? Really cb2")
        host.run("tap Confirm")
        assertEquals("j_event('cb2')", host.lastScript())
        assertFalse("text: Sure?" in host.screen())
    }

    @Test
    fun callbacksGetVersionTokenAndSession() = dashboard { host ->
        host.run("js versione cb")
        // The reply is the versionName prefixed with 'android:'.
        assertEquals("j_event('cb', 'android:${app.packageManager.getPackageInfo(app.packageName, 0).versionName}')", host.lastScript())
        host.run("js token cb")
        assertEquals("j_event('cb', '${sp.notificationToken}')", host.lastScript())
        host.run("js getSessionID cb")
        assertEquals("j_event('cb', 's-1')", host.lastScript())
        // sessioneScaduta clears the session, after which getSessionID answers the string 'null'.
        host.run("js sessioneScaduta")
        host.run("js getSessionID cb2")
        assertEquals("j_event('cb2', 'null')", host.lastScript())
    }

    @Test
    fun savedValueIsReadBackAndAnUnsavedOneIsNull() = dashboard { host ->
        host.run("js saveValue colour blue cb")
        assertEquals("j_event('cb', 'true')", host.lastScript())
        host.run("js getValue colour cb2")
        assertEquals("j_event('cb2', 'blue')", host.lastScript())
        // Passing the arguments as a list keeps the value whole: l, an apostrophe, acqua, a
        // backslash, a newline, fresca.
        host.js("saveValue", listOf("nota", "l'acqua\\\nfresca", "cb"))
        host.settle()
        host.run("js getValue nota cb4")
        // Traced escaping: the apostrophe becomes \', the backslash \\ and the newline \n, so the
        // page's single-quoted string reads the value back unchanged.
        assertEquals("j_event('cb4', 'l\\'acqua\\\\\\nfresca')", host.lastScript())
        host.run("js getValue never-saved cb3")
        assertEquals("j_event('cb3', 'null')", host.lastScript())
    }

    @Test
    fun positionNeedsThePermissionThenGivesLatLng() = dashboard { host ->
        host.run("location 45.5 9.25")
        host.run("js posizione cb")
        // Without ACCESS_FINE_LOCATION the call shows an error alert and sends no callback.
        assertTrue(host.screen().containsAll(listOf("text: Error", "text: No permission")))
        assertEquals(null, host.lastScript())
        host.run("tap OK")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        host.run("js posizione cb")
        // Once granted, the reply is lat:lng in that order.
        assertEquals("j_event('cb', '45.5:9.25')", host.lastScript())
    }

    @Test
    fun linksStartTheirApps() = dashboard { host ->
        host.js("link", listOf("https://shop.example/a"))
        assertEquals(Intent.ACTION_VIEW to "https://shop.example/a", host.started().let { it.action to it.dataString })
        host.js("email", listOf("a@b.example", "Hello"))
        // The mail intent arrives wrapped in the started intent under EXTRA_INTENT; the address
        // travels as a one-element array.
        val mail = host.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("a@b.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        host.js("phone", listOf("0123"))
        assertEquals(Intent.ACTION_DIAL to "tel:0123", host.started().let { it.action to it.dataString })
        host.js("share", listOf("https://shop.example/p"))
        assertEquals("https://shop.example/p", host.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        host.js("apriNavigatore", listOf("45.5", "9.25"))
        // The coordinates are formatted with six decimals, so 45.5 becomes 45.500000.
        assertEquals("google.navigation:q=45.500000,9.250000", host.started().dataString)
        host.js("forgotPassword", emptyList())
        assertEquals("https://ciam-portal.example/login2", host.started().dataString)
    }

    @Test
    fun linkNoAppHandlesLeavesTheDashboard() = dashboard { host ->
        shadowOf(app).checkActivities(true)
        host.run("open unknownscheme://x")
        // The dashboard's address is still on screen, so the failed link left the page where it
        // was; the message prints the screen on failure.
        assertTrue(host.screen().toString(), "url: http://localhost:8089/en/dashboard" in host.screen())
    }

    @Test
    fun accountCallsOpenTheirScreens() = dashboard { host ->
        for ((call, title) in listOf("login" to "Login", "registrazione" to "Registration", "editPassword" to "Edit password", "deleteAccount" to "Delete account")) {
            host.run("js $call")
            assertTrue(call, "text: $title" in host.screen())
            host.run("back")
        }
        // Before loginOnDashboard there is no Log in button; afterwards login and dashboard are on
        // screen together.
        assertFalse("button: Log in" in host.screen())
        host.run("js loginOnDashboard")
        assertTrue(host.screen().containsAll(listOf("text: Login", "button: Log in", "url: http://localhost:8089/en/dashboard")))
    }

    @Test
    fun barcodeCallKeepsTitlePrefixAndCallbackApart() {
        var sent: JSActions? = null
        // The argument order is prefix, callback, title, which the asserted JSActions.Barcode
        // fields pin down.
        JavaScriptInterface(app) { sent = it }.barcode("P-", "cb", "Scan")
        assertEquals(JSActions.Barcode(title = "Scan", prefix = "P-", callback = "cb"), sent)
    }

    @Test
    fun webViewEventIsWrappedOnce() = dashboard { host ->
        host.webView()!!.loadJEvent("a", "b")
        // A single j_event wrapper, with no second layer around it.
        assertEquals("j_event('a', 'b')", host.lastScript())
    }
}
