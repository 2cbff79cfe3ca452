/*
 * Requests a resend of a one-time code by posting a URL-encoded form to config.url resolved
 * against baseURL, then decodes the reply body into ResendDTO. The form field names are read from
 * the config rather than fixed in code.
 */
package it.galvotec.havanaecom.network.service.auth

import android.content.SharedPreferences
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.headers
import io.ktor.http.parameters
import it.galvotec.havanaecom.model.dto.auth.OtpType
import it.galvotec.havanaecom.model.dto.auth.ResendDTO
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.api.ReSendOtpApiConfig
import it.galvotec.havanaecom.network.sessionID
import it.galvotec.havanaecom.network.toAPIUrl

suspend fun HttpClient.resendOtp(
    config: ReSendOtpApiConfig,
    baseURL: String,
    sp: SharedPreferences,
    token: String,
    service: OtpType,
): ResendDTO = this.submitForm(
    config.url.toAPIUrl(baseURL),
    formParameters = parameters {
        append(config.token, token)
        append(config.service, service.service)
    }
) {
    headers {
        // The header name comes from config.sessionID, and its value is the session ID kept in the
        // shared preferences.
        sessionID(
            sp.sessionID,
            config.sessionID
        )
    }
}.body()
