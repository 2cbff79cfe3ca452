/*
 * Carries OTP settings as required strings; only the session ID uses a different serialized key,
 * session_id.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpApiConfig(
    val url: String,
    @SerialName("session_id") val sessionID: String,
    val token: String,
    val code: String,
    val service: String,
)
