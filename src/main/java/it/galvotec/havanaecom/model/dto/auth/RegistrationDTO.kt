/*
 * A registration response: HSONGeneric's message and success plus an optional Data payload, all
 * defaulted so absent JSON fields still decode.
 */
package it.galvotec.havanaecom.model.dto.auth

import it.galvotec.havanaecom.model.dto.HSONGeneric
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegistrationDTO(
    override val message: String? = null,
    val data: Data? = null,
    override val success: Boolean = false) : HSONGeneric() {
    /**
     * Token defaults to empty; the flag is read from external_registration_success.
     */
    @Serializable
    data class Data(
        val token: String = "",
        @SerialName("external_registration_success") val externalRegistrationSuccess: Boolean = false)
}
