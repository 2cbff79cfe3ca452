/*
 * Serializable record for an image upload call: url, session, file and content type, with
 * snake_case keys mapped to camelCase properties.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadImageApiConfig(
    val url: String,
    @SerialName("session_id")
    val sessionID: String,
    val file: String,
    @SerialName("file_content_type")
    val fileContentType: String
)
