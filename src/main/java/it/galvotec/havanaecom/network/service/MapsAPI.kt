/*
 * Posts an empty form with a session header to the maps endpoint, then returns a failure DTO for a
 * 1xx, 3xx, 4xx or 5xx status and otherwise the decoded body.
 */
package it.galvotec.havanaecom.network.service

import android.content.SharedPreferences

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.request.headers
import io.ktor.http.parameters

import it.galvotec.havanaecom.model.dto.MapsDTO
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.api.MapsApiConfig
import it.galvotec.havanaecom.network.sessionID
import it.galvotec.havanaecom.network.toAPIUrl

suspend fun HttpClient.maps(config: MapsApiConfig, baseURL: String, sp: SharedPreferences): MapsDTO {
    val urlString = config.url.toAPIUrl(baseURL)
    val parameters = parameters {}
    // The header name for the session ID comes from the config.
    val response : HttpResponse = submitForm(url = urlString, formParameters = parameters) {
        headers {
            sessionID(sp.sessionID, config.sessionID)
        }
    }
    // For example, 404 gives "errore dal server" with false. A 2xx status, or any code outside 100
    // to 599, is deserialized as MapsDTO.
    return when (response.status.value) {
        in 100 until 200 -> MapsDTO("errore nella trasmissione", false)
        in 300 until 400 -> MapsDTO("errore nell'instradamento", false)
        in 400 until 500 -> MapsDTO("errore dal server", false)
        in 500 until 600 -> MapsDTO("errore nel server", false)
        else -> response.body()
    }
}
