/*
 * Sends the user's old and new password as a URL-encoded form to the configured endpoint, with the
 * session saved in preferences attached as a header, and decodes the reply into an
 * EditPasswordDTO.
 */
package it.galvotec.havanaecom.network.service.auth

import android.content.SharedPreferences

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.headers
import io.ktor.http.parameters

import it.galvotec.havanaecom.model.dto.auth.EditPasswordDTO
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.api.EditPasswordApiConfig
import it.galvotec.havanaecom.network.sessionID
import it.galvotec.havanaecom.network.toAPIUrl

suspend fun HttpClient.editPassword(
    config: EditPasswordApiConfig,
    baseURL: String,
    sp: SharedPreferences,
    oldPassword: String,
    newPassword: String): EditPasswordDTO {
    // The relative path held in config is joined to baseURL by toAPIUrl before the request is
    // built.
    val url = config.url.toAPIUrl(baseURL)
    return submitForm(
        url = url,
        formParameters = parameters {
            // Field names are read from config, and the caller supplies only the values.
            append(config.oldPassword, oldPassword)
            append(config.newPassword, newPassword)
        }
        ) {
            headers {
                sessionID(sp.sessionID, config.sessionID)
            }
        }
        .body()
}
