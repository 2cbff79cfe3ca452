/*
 * Registers a new account by posting the user's details with this installation's Firebase ID, the
 * device type from AppConfig and a notification token supplied by the caller, then decodes a
 * RegistrationDTO. The session header still comes from SharedPreferences, and every form field
 * name comes from RegistrationApiConfig.
 */
package it.galvotec.havanaecom.network.service.auth

import android.content.SharedPreferences
import com.google.firebase.installations.FirebaseInstallations
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.headers
import io.ktor.http.parameters
import it.galvotec.havanaecom.model.dto.auth.RegistrationDTO
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.AppConfig
import it.galvotec.havanaecom.model.system.config.api.RegistrationApiConfig
import it.galvotec.havanaecom.network.sessionID
import it.galvotec.havanaecom.network.toAPIUrl
import kotlinx.coroutines.tasks.await

suspend fun HttpClient.registration(
    config: RegistrationApiConfig,
    appConfig: AppConfig,
    sp: SharedPreferences,
    email: String,
    password: String,
    name: String,
    surname: String,
    notificationToken: String
): RegistrationDTO {
    // Awaiting the installation ID first means a Firebase failure throws before any account data
    // leaves the device.
    val deviceId = FirebaseInstallations.getInstance().id.await()
    val url: String = config.url.toAPIUrl(appConfig.baseURL)

    val body = submitForm(url = url, formParameters = parameters {
        // The privacy field is always sent as "1", and no caller input changes it.
        append(config.privacy, "1")
        append(config.email, email)
        append(config.password, password)
        append(config.deviceID, deviceId)
        append(config.deviceType, appConfig.deviceType)
        append(config.token, notificationToken)
        append(config.name, name)
        append(config.surname, surname)
    }) {
        headers { sessionID(sp.sessionID, config.sessionID) }
    }

    return body.body()
}
