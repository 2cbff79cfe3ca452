/*
 * Sends a logout form to the backend with this installation's Firebase ID, the stored notification
 * token and the stored session, then decodes the reply as a LogoutDTO. The form field names come
 * from the LogoutApiConfig, so configuration sets what the server receives.
 */
package it.galvotec.havanaecom.network.service.auth

import android.content.SharedPreferences
import com.google.firebase.installations.FirebaseInstallations
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.headers
import io.ktor.http.parameters
import it.galvotec.havanaecom.model.dto.auth.LogoutDTO
import it.galvotec.havanaecom.model.sp.notificationToken
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.api.LogoutApiConfig
import it.galvotec.havanaecom.network.sessionID
import it.galvotec.havanaecom.network.toAPIUrl
import kotlinx.coroutines.tasks.await

suspend fun HttpClient.logout(
    config: LogoutApiConfig,
    baseURL: String,
    sp: SharedPreferences
): LogoutDTO {
    // Suspends until the Firebase installation ID task finishes. If the task fails, await throws
    // and no request is sent.
    val deviceId = FirebaseInstallations.getInstance().id.await()
    val url: String = config.url.toAPIUrl(baseURL)

    val body = submitForm(url = url, formParameters = parameters {
        append(config.deviceID, deviceId)
        // Unlike registration, the token is read from SharedPreferences here rather than passed in
        // by the caller.
        append(config.token, sp.notificationToken)
    }) {
        headers { sessionID(sp.sessionID, config.sessionID) }
    }

    return body.body()
}
