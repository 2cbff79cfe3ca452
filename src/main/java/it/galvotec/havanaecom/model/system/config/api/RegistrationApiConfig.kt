/*
 * Serializable record of a registration call's endpoint url and its account, session and device
 * fields; every field is a required String, and the session_id, device_id and device_type keys map
 * to camelCase properties.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegistrationApiConfig(
    val url: String,
    @SerialName("session_id")
    val sessionID: String,
    val name: String,
    val privacy: String,
    val surname: String,
    val email: String,
    val password: String,
    val token: String,
    @SerialName("device_id")
    val deviceID: String,
    @SerialName("device_type")
    val deviceType: String
)
