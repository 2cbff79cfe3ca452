/*
 * Serializable API settings grouped by feature; JSON keys push_notification and upload_image map
 * to camelCase properties.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiConfig(
    @SerialName("push_notification") val pushNotification: PushNotificationApiConfig,
    @SerialName("upload_image") val uploadImage: UploadImageApiConfig,
    val maps: MapsApiConfig,
    val auth: AuthApiConfig,
)
