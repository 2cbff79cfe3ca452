package it.galvotec.havanaecom.network.service.auth

import android.content.SharedPreferences

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.headers
import io.ktor.http.parameters

import it.galvotec.havanaecom.model.dto.auth.CheckEmailDTO
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.api.CheckEmailApiConfig
import it.galvotec.havanaecom.network.sessionID
import it.galvotec.havanaecom.network.toAPIUrl

/**
 * Posts the email as a form to the configured check-email endpoint, with session headers from
 * shared preferences, and decodes the reply into CheckEmailDTO.
 */
suspend fun HttpClient.checkEMail(config: CheckEmailApiConfig, baseURL: String,
                                  sp: SharedPreferences, email: String): CheckEmailDTO {
    val url = config.url.toAPIUrl(baseURL)
    // submitForm sends a POST with a URL-encoded body by default; the field key comes from
    // config.email, not a fixed name.
    return this.submitForm(url, parameters {
        append(config.email, email)
    }) {
        headers {
            sessionID(sp.sessionID, config.sessionID)
        }
    }.body()
}
