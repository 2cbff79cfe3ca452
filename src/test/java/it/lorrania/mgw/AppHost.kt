package it.lorrania.mgw

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.MotionEvent
import android.os.SystemClock
import android.widget.TextView
import java.util.Locale
import com.mapbox.geojson.Point
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.maps.SourceQueryOptions
import com.mapbox.maps.extension.style.expressions.dsl.generated.literal
import com.mapbox.maps.extension.style.expressions.generated.Expression.Companion.eq
import com.mapbox.maps.MapView
import com.quadarix.core.QuadaRix
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentDialog
import com.google.firebase.messaging.FirebaseMessaging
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
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import backend.Backend
import com.google.zxing.BarcodeFormat
import it.galvotec.havanaecom.camera.qrcode.utils.ImageAnalyzer
import mapsbackend.MapsBackend
import com.google.firebase.messaging.RemoteMessage
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.sp.spName
import it.galvotec.havanaecom.model.system.HavanaApplication
import it.lorrania.mgw.service.MessagingService
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The host of the start command (not a test: surefire doesn't pick this name up). Under
 * Robolectric it creates the real Application, launches the manifest's launcher activity and reads
 * one command a line from the file in system property `commands`, or from standard input, acting
 * as the user, the web page and the device. See README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    companion object {
        /** The backend stand-in. It starts before the Application, whose onCreate asks it for the remote config. */
        lateinit var backend: Backend

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = Backend.forConfig(File("src/main/assets/app_config.json").readText()).start()
            // The remote config comes from the stand-in server, unless the run names another host.
            if (System.getProperty("remote.config.host") == null) System.setProperty("remote.config.host", "http://localhost:${backend.port}")
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The indoor-maps SDK talks to the maps stand-in, unless the run names another server.
        val maps = MapsBackend().start()
        if (System.getProperty("quadarix.apiUrl") == null) System.setProperty("quadarix.apiUrl", maps.url)
        // Its live data: the broker (mosquitto) on this machine and the state service of the maps stand-in.
        val broker = Broker()
        if (System.getProperty("quadarix.liveDataMqtt") == null) System.setProperty("quadarix.liveDataMqtt", broker.url)
        if (System.getProperty("quadarix.liveDataApi") == null) System.setProperty("quadarix.liveDataApi", maps.url)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            val host = Host(compose, scenario)
            host.backend = backend
            host.broker = broker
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
        backend.stop()
        maps.stop()
        broker.close()
    }
}

/**
 * Starts the backend stand-in on a free port, after [prepare] has routed it, as the remote config
 * server at [path] on it; the tests start it before the Application asks for the config.
 */
fun startConfigServer(path: String = "", prepare: (Backend) -> Unit = {}): Backend =
    Backend.forConfig(File("src/main/assets/app_config.json").readText(), 0).also(prepare).start()
        .also { System.setProperty("remote.config.host", "http://localhost:${it.port}$path") }

/** Stops the config server that [startConfigServer] started and forgets its host. */
fun stopConfigServer(backend: Backend) {
    backend.stop()
    System.clearProperty("remote.config.host")
}

/**
 * Starts the app logged in against the maps stand-in at [mapsUrl] and, once the SDK has loaded the
 * venue, calls the page's indoorNavigation([externalId]); [prepare] runs on the new host first.
 */
fun openIndoorMap(compose: ComposeTestRule, mapsUrl: String, externalId: String, prepare: (Host) -> Unit = {}, check: (Host) -> Unit) {
    System.setProperty("quadarix.apiUrl", mapsUrl)
    val app = RuntimeEnvironment.getApplication()
    app.getSharedPreferences(spName, 0).sessionID = "s-1"
    ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
        val host = Host(compose, it)
        prepare(host)
        repeat(30) { if (!QuadaRix.isReady()) host.settle(5) }
        host.js("indoorNavigation", listOf(externalId))
        host.settle(40)
        check(host)
    }
}

/**
 * The commands of the start command, usable from tests too.
 */
class Host(private val compose: ComposeTestRule, private var scenario: ActivityScenario<Activity>) {

    private var lastScript: String? = null
    private var lastReloads = 0

    /** The stand-in server the app talks to, for the commands that read its log. */
    var backend: Backend? = null

    /** The live-data broker, for the command that publishes to it as a venue's sensors would. */
    var broker: Broker? = null

    init {
        holdCamera()
    }

    fun run(line: String) {
        val words = line.split(" ")
        val rest = line.substringAfter(" ", "")
        when (words[0]) {
            "screen" -> screen().forEach { println(it) }
            "tap" -> tap(rest)
            "type" -> if (rest.startsWith("\"")) type(rest.substringAfter("\"").substringBefore("\""), rest.substringAfter("\" ", "")) else type(words[1], words.drop(2).joinToString(" "))
            "js" -> js(words[1], words.drop(2))
            "back" -> back()
            "shot" -> shot(File(rest))
            "location" -> location(words[1].toDouble(), words[2].toDouble())
            "push" -> push(rest)
            "tap-notification" -> tapNotification()
            "connection" -> connection(words[1] == "on")
            "permissions" -> permissions(words[1] == "grant")
            "mail" -> mail().forEach { println(it) }
            "check" -> check(rest)
            "marker" -> marker(rest)
            "live" -> live(words[1], words.drop(2).dropLast(1).joinToString(" "), words.last())
            "navigate" -> navigate(rest)
            "photo" -> photo(File(rest).takeIf { rest != "cancel" })
            "token" -> FirebaseMessaging.refreshToken(rest)
            "open" -> open(rest)
            "scan" -> scan(rest, BarcodeFormat.QR_CODE)
            "scanbar" -> scan(rest, BarcodeFormat.CODABAR)
            "restart" -> show(RuntimeEnvironment.getApplication().let { it.packageManager.getLaunchIntentForPackage(it.packageName)!! })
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
            out += intercepted(it, shadowOf(it).lastLoadedUrl)
        }
        mapView()?.getMapboxMap()?.cameraState?.let { out += "indoor map: %.5f,%.5f zoom %.1f".format(Locale.ROOT, it.center.latitude(), it.center.longitude(), it.zoom) }
        infoWindow()?.let { out += "info window: ${it.text}" }
        if (mapView() != null) out += listOf("markers: ${features("MIGeoJsonSource").size}") + liveValues()
        route()?.let { out += it }
        return out
    }

    private fun walk(node: SemanticsNode, out: MutableList<String>, buttons: MutableList<SemanticsNode> = mutableListOf()) {
        val c = node.config
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val desc = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
        when {
            edit != null -> out += "field: ${text ?: desc ?: ""} = \"$edit\""
            c.getOrNull(SemanticsActions.OnClick) != null -> {
                buttons += node
                out += "button: ${text ?: desc ?: ""}" + if (c.getOrNull(SemanticsProperties.Selected) == true) " (selected)" else ""
            }
            text != null -> out += "text: $text"
            desc != null -> out += "image: $desc"
            c.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null -> out += "progress"
        }
        node.children.forEach { walk(it, out, buttons) }
    }

    /** Taps the button with that text or description, or the Nth button that screen lists (#N). */
    fun tap(label: String) {
        if (label.matches(Regex("#\\d+"))) {
            val buttons = mutableListOf<SemanticsNode>()
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, mutableListOf(), buttons) }
            val button = buttons.getOrNull(label.drop(1).toInt() - 1) ?: error("no button $label")
            compose.onNode(SemanticsMatcher("button $label") { it.id == button.id }).scrolledTo().performClick()
        } else {
            compose.onAllNodes(hasClickAction() and (hasText(label) or hasContentDescription(label)))
                .onFirst().scrolledTo().performClick()
        }
    }

    /** Scrolls the node into view first when it sits in a scrolling form, as a user would. */
    private fun SemanticsNodeInteraction.scrolledTo() =
        apply { if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo() }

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
            if (shadowOf(it).reloadInvocations > lastReloads) println("page reloaded")
            lastReloads = shadowOf(it).reloadInvocations
        }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent: Intent = app.nextStartedActivity ?: break
            println("started: ${describe(intent)}")
        }
    }

    /** An intent with its Uri and extras; an intent among them (a chooser's) is described the same way. */
    private fun describe(intent: Intent): String = "$intent ${intent.data?.let { "data=$it " } ?: ""}" +
        (intent.extras?.keySet()?.associateWith { key ->
            when (val value = intent.extras?.get(key)) {
                is Intent -> describe(value)
                is Array<*> -> value.contentToString()
                else -> value
            }
        } ?: "")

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

    /** Delivers the data message "TITLE | MESSAGE | URL" (URL optional) to the app's messaging service, as Firebase would. */
    fun push(message: String) {
        val (title, text, url) = (message.split("|").map { it.trim() } + listOf("", "")).take(3)
        val data = mapOf("title" to title, "message" to text) + if (url.isEmpty()) emptyMap() else mapOf("open_url" to url)
        Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data, null))
        val n = notifications().last()
        println("notification on ${n.channelId}: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
    }

    fun notifications(): List<Notification> =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    /** Taps the newest notification: its PendingIntent starts what it holds, which is then shown. */
    fun tapNotification() {
        report()
        notifications().last().contentIntent.send()
        showStarted()
    }

    /** Drops or restores connectivity: the network state and the CONNECTIVITY_ACTION broadcast. */
    fun connection(on: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null
        )
        val intent = Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on)
        report()
        // As on a device, the receivers get the activity that registered them as their context.
        scenario.onActivity { activity -> shadowOf(app).getReceiversForIntent(intent).forEach { it.onReceive(activity, intent) } }
        showStarted()
    }

    /** Grants or denies the permissions the shown activity asked for, and answers its request. */
    fun permissions(grant: Boolean) {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission ?: return@onActivity println("no permission asked")
            val names = request.requestedPermissions
            if (grant) shadowOf(activity.application).grantPermissions(*names) else shadowOf(activity.application).denyPermissions(*names)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // As the system's permission screen answers: through the activity's result dispatch, which ends its request.
            val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
            println("${if (grant) "granted" else "denied"}: ${names.joinToString()}")
        }
    }

    /** Shows the app's activity started since the last report, as the device would bring it up. */
    private fun showStarted() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).peekNextStartedActivity()?.takeIf { it.component?.packageName == app.packageName }?.let { show(it) }
    }

    /** Ends the shown activity and shows the one [intent] names, its page loaded. */
    fun show(intent: Intent) {
        scenario.close()
        scenario = ActivityScenario.launch<Activity>(intent)
        settle()
        // The page has loaded (Robolectric loads none): its client hears it, as on a device.
        webView()?.let { shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl) }
    }

    /** The back key: the dialog or sheet shown over the activity gets it first. */
    fun back() {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as? ComponentDialog
        if (dialog != null) dialog.onBackPressedDispatcher.onBackPressed()
        else scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
    }

    /** The page goes to URL, as a link in it would: the WebView asks the app's client (shouldOverrideUrlLoading). */
    fun open(url: String) {
        val web = webView() ?: error("no WebView shown")
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))
    }

    /** What the app's WebView client answers when the engine asks it for [url] (shouldInterceptRequest). */
    fun intercepted(web: WebView, url: String?): String {
        val answer = shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url ?: "")) ?: return "page: not intercepted"
        return "page: status ${answer.statusCode}, ${answer.mimeType}, ${answer.data?.bufferedReader()?.readLine() ?: "no body"}"
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Answers the camera or the image picker that the app started with the image FILE, or cancelled (null), as that app would. */
    fun photo(file: File?) {
        scenario.onActivity { activity ->
            var request = shadowOf(activity).nextStartedActivityForResult
            while (request != null && request.intent.action !in setOf(MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_GET_CONTENT)) request = shadowOf(activity).nextStartedActivityForResult
            if (request == null) return@onActivity println("no camera or picker asked")
            val data = if (file == null) {
                null
            } else if (request.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
                val uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                activity.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
                null
            } else {
                Intent().setData(Uri.fromFile(file.absoluteFile))
            }
            (activity as ComponentActivity).activityResultRegistry.dispatchResult(request.requestCode, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        }
    }

    /** Hands the open scanner's analyzer a camera frame showing TEXT as a [format] code. */
    fun scan(text: String, format: BarcodeFormat) {
        val analyzer = ImageAnalyzer.latest ?: return println("no scanner open")
        scenario.onActivity { analyzer.analyze(codeFrame(text, format)) }
    }

    /** Puts the device at LAT LNG: the position its GPS provider reports last. */
    fun location(lat: Double, lng: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
        println("location: $lat,$lng")
    }

    /** The mails the server sent (with their codes), as its log has them. */
    fun mail(): List<String> = backend?.log?.filter { it.startsWith("mail to ") } ?: emptyList()

    /** Ticks the checkbox placed just before the text LABEL. */
    fun check(label: String) {
        val nodes = compose.onAllNodes(isToggleable() or hasText(label)).fetchSemanticsNodes()
        val box = nodes.getOrNull(nodes.indexOfFirst { hasText(label).matches(it) } - 1) ?: error("no checkbox before $label")
        compose.onNode(SemanticsMatcher("checkbox before $label") { it.id == box.id }).scrolledTo().performClick()
    }

    /** The indoor map's view, when the indoor screen is shown. */
    fun mapView(): MapView? {
        var found: MapView? = null
        scenario.onActivity { found = views(it.window.decorView).filterIsInstance<MapView>().firstOrNull() }
        return found
    }

    /** The info window the indoor map shows over its selected marker (the map's own text child). */
    fun infoWindow(): TextView? = mapView()?.let { map -> (0 until map.childCount).map { map.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull() }

    /** Taps the indoor map where it shows the marker of the location named NAME. */
    fun marker(name: String) {
        val location = QuadaRix.getLocations().firstOrNull { it.name == name } ?: error("no location $name")
        val map = mapView() ?: error("no indoor map shown")
        val pixel = map.getMapboxMap().pixelForCoordinate(Point.fromLngLat(location.point.lng, location.point.lat))
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            map.dispatchTouchEvent(MotionEvent.obtain(time, time, it, pixel.x.toFloat(), pixel.y.toFloat(), 0))
        }
    }

    /** Taps Navigate on the indoor screen, then the Navigate button beside the route source named SOURCE. */
    fun navigate(source: String) {
        tap("Navigate")
        settle()
        val nodes = compose.onAllNodes((hasContentDescription("Navigate") and hasClickAction()) or hasText(source)).fetchSemanticsNodes()
        val button = nodes.drop(nodes.indexOfFirst { hasText(source).matches(it) }).firstOrNull { hasContentDescription("Navigate").matches(it) } ?: error("no source $source")
        compose.onNode(SemanticsMatcher("Navigate beside $source") { it.id == button.id }).performClick()
    }

    /** The features the indoor map's renderer holds in one of its sources; none when no map is shown. */
    fun features(source: String) = ArrayList<Feature>().also { list ->
        mapView()?.getMapboxMap()?.querySourceFeatures(source, SourceQueryOptions(null, eq(literal("all"), literal("all")))) { result -> result.value?.forEach { list += it.feature } }
    }

    /** The route the indoor map draws: its length along its lines, its legs and its step markers; null when none is drawn. */
    fun route(): String? {
        val legs = features("ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE").map { it.geometry() as LineString }
        if (legs.isEmpty()) return null
        val meters = legs.sumOf { leg -> leg.coordinates().zipWithNext { a, b -> meters(a, b) }.sum() }
        return "route: %.0f m, %d legs, %d steps".format(Locale.ROOT, meters, legs.size, features("MIRouteMarkerSource").size)
    }

    /** Publishes a live update of DOMAIN for the location NAME as its sensor would: VALUE is people (occupancy), true/false (availability) or LAT,LNG[,FLOOR] (position). */
    fun live(domain: String, name: String, value: String) {
        val location = QuadaRix.getLocations().firstOrNull { it.name == name } ?: error("no location $name")
        val building = QuadaRix.getBuildings()!!.getBuildingByAdminId(location.buildingName)
        val topic = listOf(QuadaRix.getDataSet()!!.id, building.id, building.getFloorByIndex(location.floorIndex).floorId, location.locationId, domain).joinToString("/")
        val properties = when (domain) {
            "occupancy" -> """{"nrOfPeople":${value.toInt()}}"""
            "availability" -> """{"available":${value.toBoolean()}}"""
            "position" -> value.split(",").let { """{"latitude":${it[0]},"longitude":${it[1]},"floorIndex":${it.getOrElse(2) { "${location.floorIndex}" }}}""" }
            else -> error("no domain $domain")
        }
        val time = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        broker!!.publish(topic, """{"id":"${location.locationId}","domainType":"$domain","timestamp":"$time","properties":$properties}""")
        println("published on $topic")
        // The update comes back from the broker on its own thread: let the device's time run a second.
        repeat(50) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** The live values the indoor map's locations hold, one line a location and domain. */
    fun liveValues(): List<String> = QuadaRix.getLocations().flatMap { location ->
        location.liveUpdates.values.map { update ->
            "live: ${location.name} ${update.domainType} " + when (update.domainType) {
                "occupancy" -> "${update.occupancyProperties.noOfPeople}"
                "availability" -> if (update.availabilityProperty.isAvailable) "available" else "unavailable"
                else -> update.positionProperty.point.let { "%.5f,%.5f floor %d".format(Locale.ROOT, it.lat, it.lng, it.floorIndex) }
            }
        }
    }

    /** The distance between two points on the earth (haversine), in meters. */
    private fun meters(a: Point, b: Point): Double {
        val (lat1, lat2) = Math.toRadians(a.latitude()) to Math.toRadians(b.latitude())
        val h = Math.pow(Math.sin((lat2 - lat1) / 2), 2.0) +
            Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(b.longitude() - a.longitude()) / 2), 2.0)
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h))
    }
}
