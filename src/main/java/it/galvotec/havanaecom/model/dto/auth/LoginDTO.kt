/*
 * Serializable login model; the session ID is read from the JSON key sessionid and stays null when
 * absent, while success defaults to false.
 */
package it.galvotec.havanaecom.model.dto.auth

import it.galvotec.havanaecom.model.dto.HSONGeneric
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginDTO(
    override val message: String? = null,
    override val success: Boolean = false,
    @SerialName("sessionid")
    val sessionID: String? = null
) : HSONGeneric()
