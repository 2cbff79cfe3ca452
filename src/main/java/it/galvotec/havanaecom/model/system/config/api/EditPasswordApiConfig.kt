/*
 * Holds a URL string plus session, old-password and new-password strings, which
 * kotlinx.serialization reads and writes under snake_case keys.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EditPasswordApiConfig(
    val url: String,
    @SerialName("session_id") val sessionID: String,
    @SerialName("old_password") val oldPassword: String,
    @SerialName("new_password") val newPassword: String
)
