/*
 * Serializable holder of a URL, session ID and email, with the session ID serialized under the key
 * session_id.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountApiConfig(
    val url: String,
    @SerialName("session_id")
    val sessionID: String,
    val email: String
)
