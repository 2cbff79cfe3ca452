/*
 * Serializable holder of a URL, session ID and email; the session ID is serialized under the key
 * session_id.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckEmailApiConfig (
    val url: String,
    @SerialName("session_id")
    val sessionID: String,
    val email: String
)
