/*
 * Launches the app's activities under Robolectric and checks the screen lines the Host reads. The
 * launcher must open the dashboard URL and send the stored session id as the sessionid header.
 * ConnectionLostActivity must show exactly its two texts and one button.
 */
package it.lorrania.mgw

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.sp.spName
import it.lorrania.mgw.presentation.connectionlost.ConnectionLostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherShowsDashboardWithSessionHeader() {
        val app = RuntimeEnvironment.getApplication()
        // Stored before launch, so the first dashboard load already carries it.
        app.getSharedPreferences(spName, 0).sessionID = "s-1"
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            val host = Host(compose, it)
            host.settle()
            val screen = host.screen()
            assertTrue(screen.toString(), "url: http://localhost:8089/en/dashboard" in screen)
            assertTrue(screen.toString(), "headers: {sessionid=s-1}" in screen)
        }
    }

    @Test
    fun connectionLostShowsItsTexts() {
        val app = RuntimeEnvironment.getApplication()
        ActivityScenario.launch<Activity>(Intent(app, ConnectionLostActivity::class.java)).use {
            val host = Host(compose, it)
            host.settle()
            val screen = host.screen()
            // Only text and button lines are compared, in order, so other lines on the screen
            // cannot affect the result.
            assertEquals(
                listOf("text: Connection lost", "text: Check your internet connection.", "button: Retry"),
                screen.filter { line -> line.startsWith("text:") || line.startsWith("button:") }
            )
        }
    }
}
