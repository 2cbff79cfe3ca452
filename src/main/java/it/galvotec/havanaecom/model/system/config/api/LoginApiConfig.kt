/*
 * Carries login request settings, mapped by kotlinx.serialization to the snake_case keys each
 * SerialName gives.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any of the seven keys is missing.
 */
@Serializable
data class LoginApiConfig(
    @SerialName("url")
    val url: String,
    @SerialName("session_id")
    val sessionID: String,
    @SerialName("email")
    val email: String,
    @SerialName("password")
    val password: String,
    @SerialName("token")
    val token: String,
    @SerialName("device_id")
    val deviceID: String,
    @SerialName("device")
    val device: String
)
