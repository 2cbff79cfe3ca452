/*
 * Logs a user in by first awaiting this installation's Firebase ID, then posting credentials,
 * device ID, device type and notification token as a form to the login endpoint, and decodes the
 * response into a LoginDTO.
 */
package it.galvotec.havanaecom.network.service.auth

import android.content.SharedPreferences

import com.google.firebase.installations.FirebaseInstallations

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.headers
import io.ktor.http.parameters

import it.galvotec.havanaecom.model.dto.auth.LoginDTO
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.AppConfig
import it.galvotec.havanaecom.model.system.config.api.LoginApiConfig
import it.galvotec.havanaecom.network.sessionID
import it.galvotec.havanaecom.network.toAPIUrl

import kotlinx.coroutines.tasks.await

suspend fun HttpClient.login(config: LoginApiConfig, appConfig: AppConfig, sp: SharedPreferences, notificationToken: String, email: String, password: String): LoginDTO {
    // await suspends until the Firebase task finishes and rethrows its failure, so no request is
    // sent if the ID cannot be read.
    val deviceID = FirebaseInstallations.getInstance().id.await()
    val url = config.url.toAPIUrl(appConfig.baseURL)
    return submitForm(
        url = url,
        formParameters = parameters {
            append(config.email, email)
            append(config.password, password)
            append(config.deviceID, deviceID)
            // The device type comes from the app-wide config, not from the caller.
            append(config.device, appConfig.deviceType)
            append(config.token, notificationToken)
        }
        ) {
            headers {
                sessionID(sp.sessionID, config.sessionID)
            }
        }
        .body()
}
