/*
 * Carries logout request settings, mapped by kotlinx.serialization to the snake_case keys in
 * SerialName.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs all five keys, since none has a default.
 */
@Serializable
data class LogoutApiConfig(
    @SerialName("url")
    val url: String,
    @SerialName("session_id")
    val sessionID: String,
    @SerialName("token")
    val token: String,
    @SerialName("device_id")
    val deviceID: String,
    @SerialName("device_type")
    val deviceType: String
)
