package it.lorrania.mgw

import android.app.Activity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import backend.Backend
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.sp.spName
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The account jobs, each from the dashboard's JavaScript call through the real screens to the
 * stand-in server, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /**
     * An empty rule, because ActivityScenario launches the activity and the rule only gives access
     * to its Compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the preferences again and sees what the app has written
     * since.
     */
    private val prefs get() = app.getSharedPreferences(spName, 0)
    private lateinit var backend: Backend

    @Before
    fun startServer() {
        // Built from the app's own app_config.json asset, the config that post later reads routes
        // and field names from through backend.api and backend.name.
        backend = Backend.forConfig(app.assets.open("app_config.json").reader().readText()).start()
    }

    @After
    fun stopServer() = backend.stop()

    @Test
    fun registerConfirmTheMailedCodeThenLogIn() = dashboard { host ->
        host.go("js registrazione", "type Name Ada", "type Surname Rossi", "type Email ada@example.org", "type Password secret-1",
            "type \"Confirm password\" secret-1", "check Yes", "tap Sign up")
        assertTrue(host.screen().toString(), "text: Verify code" in host.screen())
        val mail = host.mail().single()
        // The code is five digits at the end of the line, where code() takes it as the text after
        // the last space.
        assertTrue(mail, mail.matches(Regex("mail to ada@example.org: code \\d{5}")))
        // Picks a code sure to differ from the mailed one: 11111 when the mail says 00000,
        // otherwise 00000.
        host.go("type Code ${if (code() == "00000") "11111" else "00000"}", "tap Verify")
        assertTrue(host.screen().toString(), "text: Wrong code" in host.screen())
        host.go("type Code ${code()}", "tap Verify")
        assertTrue(host.screen().toString(), "text: Registration confirmed" in host.screen())
        host.go("tap OK")
        logIn(host, "ada@example.org", "secret-1")
        // The WebView's last load carried a sessionid header equal to the session now in
        // preferences, so the login reloaded the page with that session.
        assertTrue(host.screen().toString(), "headers: {sessionid=${prefs.sessionID}}" in host.screen())
        assertFalse(host.screen().toString(), "text: Login" in host.screen())
    }

    @Test
    fun loginShowsTheWrongPasswordMessageThenLogsIn() = dashboard(account = "bea@example.org" to "secret-1") { host ->
        host.go("js login")
        logIn(host, "bea@example.org", "secret-9")
        assertTrue(host.screen().toString(), "text: Wrong password" in host.screen())
        // A refused login stores no session.
        assertNull(prefs.sessionID)
        logIn(host, "bea@example.org", "secret-1")
        assertTrue(host.screen().toString(), "headers: {sessionid=${prefs.sessionID}}" in host.screen())
        // The server also logged issuing that same session to this account.
        assertTrue(backend.log.contains("session ${prefs.sessionID} for bea@example.org"))
    }

    @Test
    fun loginOnTheDashboardReloadsThePageWithTheSession() = dashboard(account = "cai@example.org" to "secret-1") { host ->
        host.go("js loginOnDashboard")
        logIn(host, "cai@example.org", "secret-1")
        assertTrue(host.screen().toString(), "headers: {sessionid=${prefs.sessionID}}" in host.screen())
    }

    @Test
    fun logoutEndsTheSessionOnBothSides() = dashboard(account = "dan@example.org" to "secret-1", loggedIn = true) { host ->
        val session = prefs.sessionID!!
        host.go("js logout")
        assertNull(prefs.sessionID)
        // Posting logout with the old session gets "Not logged in", so the session ended on the
        // server as well as in the preferences.
        assertEquals("Not logged in", post("logout", session = session)["message"]!!.jsonPrimitive.content)
    }

    @Test
    fun editPasswordThenTheNewOneLogsIn() = dashboard(account = "eva@example.org" to "secret-1", loggedIn = true) { host ->
        host.go("js editPassword", "type \"Old password\" secret-1", "type \"New password\" secret-2", "tap Change password")
        assertTrue(host.screen().toString(), "text: Your password has been changed" in host.screen())
        host.go("tap OK")
        // Checked against the server directly: the new password logs in and the old one no longer
        // does.
        assertTrue(post("login", "email" to "eva@example.org", "password" to "secret-2")["success"]!!.jsonPrimitive.boolean)
        assertFalse(post("login", "email" to "eva@example.org", "password" to "secret-1")["success"]!!.jsonPrimitive.boolean)
    }

    @Test
    fun forgotPasswordResetsItWithTheMailedCode() = dashboard(account = "fay@example.org" to "secret-1") { host ->
        host.go("js login", "tap Forgot password?", "type Email fay@example.org", "tap Continue",
            "type Password secret-3", "type \"Confirm password\" secret-3", "tap Reset password")
        // last(), because seeding this account already produced a registration mail.
        assertTrue(host.mail().last(), host.mail().last().startsWith("mail to fay@example.org: code "))
        host.go("type Code ${code()}", "tap Verify")
        assertTrue(host.screen().toString(), "text: Password reset" in host.screen())
        host.go("tap OK")
        logIn(host, "fay@example.org", "secret-3")
        assertTrue(host.screen().toString(), "headers: {sessionid=${prefs.sessionID}}" in host.screen())
    }

    @Test
    fun deleteAccountWithTheMailedCodeThenLoginFails() = dashboard(account = "gil@example.org" to "secret-1", loggedIn = true) { host ->
        host.go("js deleteAccount", "type Email gil@example.org", "tap Delete account")
        host.go("type Code ${code()}", "tap Verify")
        assertTrue(host.screen().toString(), "text: Account deleted" in host.screen())
        host.go("tap OK")
        logIn(host, "gil@example.org", "secret-1")
        assertTrue(host.screen().toString(), "text: No account with this email" in host.screen())
    }

    @Test
    fun anEmptyEmailShowsTheFieldErrorOnEachForm() = dashboard { host ->
        host.go("js login", "tap Log in")
        // The login form has its own empty-email message, unlike the other three forms.
        assertTrue(host.screen().toString(), "text: il campo email è vuoto" in host.screen())
        // back closes the open form before js opens the next one.
        host.go("back", "js registrazione", "tap Sign up")
        assertTrue(host.screen().toString(), "text: Invalid email" in host.screen())
        // After the field error the button must still be enabled.
        enabled("Sign up")
        host.go("back", "js deleteAccount", "tap Delete account")
        assertTrue(host.screen().toString(), "text: Invalid email" in host.screen())
        enabled("Delete account")
        host.go("back", "js login", "tap Forgot password?", "tap Continue")
        assertTrue(host.screen().toString(), "text: Invalid email" in host.screen())
        enabled("Continue")
    }

    @Test
    fun aFailedRequestShowsItsErrorAndFreesTheButton() = dashboard { host ->
        backend.stop()
        host.go("js login")
        logIn(host, "hal@example.org", "secret-1")
        assertTrue(host.screen().toString(), "text: Connection refused" in host.screen())
        enabled("Log in")
    }

    /** Launches the app on the dashboard, with [account] registered and, if [loggedIn], its session stored. */
    private fun dashboard(account: Pair<String, String>? = null, loggedIn: Boolean = false, job: (Host) -> Unit) {
        // Seeds the account on the server directly: register, then confirm with the mailed code.
        account?.let { (email, password) ->
            val token = post("registration", "name" to "Test", "surname" to "User", "email" to email, "password" to password, "privacy" to "1")
            // The confirmation needs the token from the registration reply's data object.
            post("otp", "token" to token["data"]!!.jsonObject["token"]!!.jsonPrimitive.content, "service" to "registrazione", "code" to code())
            // Stores the session in preferences before launch, so the app starts logged in.
            if (loggedIn) prefs.sessionID = post("login", "email" to email, "password" to password)["sessionid"]!!.jsonPrimitive.content
        }
        // Launches the launcher activity; use closes the scenario once job returns.
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            val host = Host(compose, it)
            host.backend = backend
            // Lets startup work finish before the first command runs.
            host.settle()
            job(host)
        }
    }

    /**
     * Fields are found by their labels, Email and Password, and the tap goes to the Log in button.
     */
    private fun logIn(host: Host, email: String, password: String) =
        host.go("type Email $email", "type Password $password", "tap Log in")

    /** Runs start-command lines, as a user of the start command would. */
    private fun Host.go(vararg lines: String) = lines.forEach { run(it) }

    /** The code of the last mail the server sent. */
    private fun code() = backend.log.last { it.startsWith("mail to ") }.substringAfterLast(" ")

    /**
     * onNode needs exactly one clickable node with that text, so zero or several matches fail the
     * test.
     */
    private fun enabled(button: String) = compose.onNode(hasClickAction() and hasText(button)).assertIsEnabled()

    /** Posts the form of config entry api.auth.[key] to the server, field names looked up in the config. */
    private fun post(key: String, vararg fields: Pair<String, String>, session: String? = null): JsonObject {
        // cfg is the config entry of that call; backend.name maps a logical key such as "url" or
        // "email" to the name it gives.
        val cfg = backend.api("api.auth.$key")
        // Posts to the configured path under /en/ on the server's local port.
        val connection = URL("http://127.0.0.1:${backend.port}/en/${backend.name(cfg, "url")}").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // The session travels as a header whose name the config gives.
        session?.let { connection.setRequestProperty(backend.name(cfg, "session_id"), it) }
        connection.outputStream.use { out ->
            out.write(fields.joinToString("&") { (k, v) -> backend.name(cfg, k) + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
        }
        // The reply is read as a JSON object; an HTTP error status makes inputStream throw
        // instead.
        return Json.parseToJsonElement(connection.inputStream.reader().readText()).jsonObject
    }
}
