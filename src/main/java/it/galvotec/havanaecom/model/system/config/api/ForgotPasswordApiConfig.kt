/*
 * Holds URL, session, email and password strings for kotlinx.serialization, where only sessionID
 * is renamed, to the session_id key.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordApiConfig(
    val url: String,
    @SerialName("session_id") val sessionID: String,
    val email: String,
    val password: String
)
