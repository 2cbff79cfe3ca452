/*
 * Route file of the maps backend stand-in: the indoor-maps SDK's live-data REST service (setting
 * quadarix.liveDataApi). GET api/activelivedata?apiKey={key} answers the domain types the solution
 * has live data for ({"domainTypes": [...]}), 403 for another key; GET api/state?topic={topic}
 * answers the venue's live values whose topics (dataset/building/floor/location/domainType) the
 * topic matches, with MQTT's wildcards '+' (one level) and '#' (the rest), as a list of live
 * updates; 400 for a topic of another shape. Both are read from venue/livedata.json. The live
 * updates themselves are published to the broker (Debian's mosquitto), which is real.
 */
package mapsbackend

import java.io.File
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Answers the live-data path api/[name] with its (raw) [query]: status, content type and body. */
fun liveData(file: File, solutionId: String, name: String, query: Map<String, String>): Triple<Int, String, ByteArray> {
    val live = Json.parseToJsonElement(file.readText()).jsonObject
    return when (name) {
        "activelivedata" ->
            if (query["apiKey"] == solutionId) Triple(200, "application/json", """{"domainTypes":${live["domainTypes"]}}""".toByteArray())
            else Triple(403, "text/plain", "unknown key".toByteArray())
        "state" -> {
            val topic = URLDecoder.decode(query["topic"].orEmpty(), "UTF-8").split("/")
            if (topic.size != 5 && topic.lastOrNull() != "#") {
                Triple(400, "text/plain", "invalid topic".toByteArray())
            } else {
                val matching = live["state"]!!.jsonArray.map { it.jsonObject }
                    .filter { topicMatches(topic, it["topic"]!!.jsonPrimitive.content.split("/")) }
                Triple(200, "application/json", JsonArray(matching.map { it["update"]!! }).toString().toByteArray())
            }
        }
        else -> Triple(404, "text/plain", "not found".toByteArray())
    }
}

private fun topicMatches(filter: List<String>, topic: List<String>): Boolean =
    filter.withIndex().all { (i, level) -> level == "#" || (i < topic.size && (level == "+" || level == topic[i])) } &&
        (filter.size == topic.size || filter.last() == "#")
