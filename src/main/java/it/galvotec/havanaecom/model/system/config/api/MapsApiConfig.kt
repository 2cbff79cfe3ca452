/*
 * Carries a maps service URL and a session ID, which is serialized under the key session_id.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MapsApiConfig(
    val url: String,
    @SerialName("session_id") val sessionID: String,
)
