package it.lorrania.mgw

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import it.galvotec.havanaecom.model.system.HavanaApplication
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host of the start command (not a test: surefire doesn't pick this name up). Under
 * Robolectric it creates the real Application, launches the manifest's launcher activity and reads
 * one command a line from the file in system property `commands`, or from standard input, acting
 * as the user, the web page and the device. See README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            val host = Host(compose, scenario)
            host.settle()
            val file = System.getProperty("commands")?.takeIf { it.isNotBlank() }
            val input = if (file != null) File(file).bufferedReader() else BufferedReader(InputStreamReader(System.`in`))
            while (true) {
                val line = input.readLine() ?: break
                if (line.isBlank() || line.startsWith("#")) continue
                println("> $line")
                if (line.trim() == "quit") break
                try {
                    host.run(line.trim())
                } catch (e: Throwable) {
                    println("error: $e")
                }
            }
        }
    }
}

/**
 * The commands of the start command, usable from tests too.
 */
class Host(private val compose: ComposeTestRule, private val scenario: ActivityScenario<Activity>) {

    private var lastScript: String? = null

    fun run(line: String) {
        val words = line.split(" ")
        val rest = line.substringAfter(" ", "")
        when (words[0]) {
            "screen" -> screen().forEach { println(it) }
            "tap" -> tap(rest)
            "type" -> type(words[1], words.drop(2).joinToString(" "))
            "js" -> js(words[1], words.drop(2))
            "back" -> scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            "shot" -> shot(File(rest))
            else -> println("unknown command: ${words[0]}")
        }
        settle()
        report()
    }

    /** Lets the main looper, Compose and the app's background work run for a while. */
    fun settle(rounds: Int = 20) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(40)
        }
    }

    /** The texts, fields and clickable labels now shown, and the page the WebView shows. */
    fun screen(): List<String> {
        val out = mutableListOf<String>()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, out) }
        webView()?.let {
            out += "url: ${shadowOf(it).lastLoadedUrl}"
            out += "headers: ${shadowOf(it).lastAdditionalHttpHeaders}"
        }
        return out
    }

    private fun walk(node: SemanticsNode, out: MutableList<String>) {
        val c = node.config
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val desc = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
        when {
            edit != null -> out += "field: ${text ?: desc ?: ""} = \"$edit\""
            c.getOrNull(SemanticsActions.OnClick) != null -> out += "button: ${text ?: desc ?: ""}"
            text != null -> out += "text: $text"
            desc != null -> out += "image: $desc"
        }
        node.children.forEach { walk(it, out) }
    }

    fun tap(label: String) {
        compose.onAllNodes(hasClickAction() and (hasText(label) or hasContentDescription(label)))
            .onFirst().performClick()
    }

    fun type(field: String, text: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(field)).onFirst().performTextReplacement(text)
    }

    /** Calls a method of the JavaScript interface as the page would, with string arguments. */
    fun js(method: String, args: List<String>) {
        val web = webView() ?: error("no WebView shown")
        val name = (RuntimeEnvironment.getApplication() as HavanaApplication).appConfigInstance.config.javascriptInterfaceName
        val target = shadowOf(web).getJavascriptInterface(name) ?: error("no interface $name")
        val m = target.javaClass.methods.first { it.name == method && it.parameterCount == args.size }
        val values = m.parameterTypes.zip(args).map { (type, arg) ->
            when (type) {
                Boolean::class.javaPrimitiveType -> arg.toBoolean()
                Int::class.javaPrimitiveType -> arg.toInt()
                Double::class.javaPrimitiveType -> arg.toDouble()
                else -> arg.takeIf { it != "null" }
            }
        }
        m.invoke(target, *values.toTypedArray())
    }

    /** Prints what the app sent back to the page and the activities it started since the last command. */
    fun report() {
        webView()?.let {
            val script = shadowOf(it).lastEvaluatedJavascript
            if (script != null && script != lastScript) println("page <- $script")
            lastScript = script
        }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent: Intent = app.nextStartedActivity ?: break
            println("started: $intent ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
        }
    }

    fun webView(): WebView? {
        var found: WebView? = null
        scenario.onActivity { found = views(it.window.decorView).filterIsInstance<WebView>().firstOrNull() }
        return found
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun shot(file: File) {
        val bitmap = compose.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}
