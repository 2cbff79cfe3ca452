/*
 * Serializable holder of url, token, service and a session ID, which is stored under the key
 * session_id.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReSendOtpApiConfig(val url: String, @SerialName("session_id") val sessionID: String, val token: String, val service: String)
