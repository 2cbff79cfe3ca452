/*
 * Submits a one-time code for checking. The form carries the caller's token, the code and the
 * service from the OtpType, and the headers carry the stored session; the reply is decoded as an
 * OtpDTO.
 */
package it.galvotec.havanaecom.network.service.auth

import android.content.SharedPreferences
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.headers
import io.ktor.http.parameters
import it.galvotec.havanaecom.model.dto.auth.OtpDTO
import it.galvotec.havanaecom.model.dto.auth.OtpType
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.api.OtpApiConfig
import it.galvotec.havanaecom.network.sessionID
import it.galvotec.havanaecom.network.toAPIUrl

suspend fun HttpClient.otp(
    config: OtpApiConfig,
    baseURL: String,
    sp: SharedPreferences,
    token: String,
    otp: String,
    service: OtpType
): OtpDTO {
    val url: String = config.url.toAPIUrl(baseURL)
    val body = submitForm(url = url, formParameters = parameters {
        append(config.token, token)
        // The form carries the OtpType's service property, not the enum itself.
        append(config.service, service.service)
        append(config.code, otp)
    }) {
        headers { sessionID(sp.sessionID, config.sessionID) }
    }

    // body() takes its target type from the return type, so the response must deserialize into
    // OtpDTO.
    return body.body()
}
