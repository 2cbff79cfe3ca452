/*
 * Route file of the backend stand-in: the remote configuration server that the app asks at start
 * (GET {remote.config.host}/remote-config-app/{name}.json, AppConfigInstance.fetchConfigFromWeb).
 * It serves the app's own app_config.json with dashboard_url set to "remote-dashboard", so a run
 * can tell which config is in use. Under offline/ it serves an offline config: the page comes from
 * the offline bundle, at https://{domain}, whose requests the web view's asset loader answers.
 */
package backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

const val REMOTE_DASHBOARD_URL = "remote-dashboard"

fun Backend.configRoutes() {
    route("remote-config-app/mgw.json") {
        Response.json(JsonObject(config + ("dashboard_url" to JsonPrimitive(REMOTE_DASHBOARD_URL))))
    }
    route("offline/remote-config-app/mgw.json") {
        Response.json(JsonObject(config + mapOf("offline" to JsonPrimitive(true),
            "base_url" to JsonPrimitive("https://${name(config, "domain")}"), "dashboard_url" to JsonPrimitive("index.html"))))
    }
}
