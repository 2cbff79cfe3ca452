/*
 * Serializable holder of push-notification call settings; deviceID and sessionID are stored under
 * the keys device_id and session_id.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushNotificationApiConfig(val url: String, val token: String, @SerialName("device_id") val deviceID: String, val device: String, @SerialName("session_id") val sessionID: String)
