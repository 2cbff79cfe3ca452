/*
 * Login UI settings; both fields are required, and backgroundImg is read from the key
 * background_img.
 */
package it.galvotec.havanaecom.model.system.config.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginUIConfig(
    val cache: Boolean,
    @SerialName("background_img")
    val backgroundImg: String,
)
