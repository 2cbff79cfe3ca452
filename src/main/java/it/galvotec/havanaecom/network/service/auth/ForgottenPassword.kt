/*
 * Posts an email and password as a form to the configured forgotten-password endpoint, with the
 * stored session attached as a header, and decodes the response into a ForgottenPasswordDTO.
 */
package it.galvotec.havanaecom.network.service.auth

import android.content.SharedPreferences

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.headers
import io.ktor.http.parameters

import it.galvotec.havanaecom.model.dto.auth.ForgottenPasswordDTO
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.api.ForgotPasswordApiConfig
import it.galvotec.havanaecom.network.sessionID
import it.galvotec.havanaecom.network.toAPIUrl

suspend fun HttpClient.forgotPassword(
    config: ForgotPasswordApiConfig,
    baseURL: String,
    sp: SharedPreferences,
    email: String,
    password: String): ForgottenPasswordDTO {

    // The path held in config is resolved against baseURL before the request is built.
    val url = config.url.toAPIUrl(baseURL)
    return submitForm(
        url = url,
        formParameters = parameters {
            // Field names come from config, and the caller supplies only the values.
            append(config.email, email)
            append(config.password, password)
        }
    ) {
        headers {
            sessionID(sp.sessionID, config.sessionID)
        }
    }
        .body()
}
