/*
 * Posts an email as a form to the configured delete-account endpoint, adds session headers from
 * shared preferences, and decodes the reply into DeleteAccountDTO.
 */
package it.galvotec.havanaecom.network.service.auth

import android.content.SharedPreferences

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.headers
import io.ktor.http.parameters

import it.galvotec.havanaecom.model.dto.auth.DeleteAccountDTO
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.api.DeleteAccountApiConfig
import it.galvotec.havanaecom.network.sessionID
import it.galvotec.havanaecom.network.toAPIUrl

suspend fun HttpClient.deleteAccount(config: DeleteAccountApiConfig, baseURL: String,
                                     sp: SharedPreferences, email: String): DeleteAccountDTO {
    val url = config.url.toAPIUrl(baseURL)
    // The email is the only form field, keyed by config.email, so this request matches checkEMail
    // except for its config type and result DTO.
    return this.submitForm(url, parameters {
        append(config.email, email)
    }) {
        // The session helper runs inside this request's headers builder, so its values apply to
        // this call only.
        headers {
            sessionID(sp.sessionID, config.sessionID)
        }
    }.body()
}
