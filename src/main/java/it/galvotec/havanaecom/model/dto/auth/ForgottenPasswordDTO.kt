/*
 * Serializable model pairing the inherited message and success fields with an optional Data
 * payload, which holds a required token.
 */
package it.galvotec.havanaecom.model.dto.auth

import it.galvotec.havanaecom.model.dto.HSONGeneric
import kotlinx.serialization.Serializable

@Serializable
data class ForgottenPasswordDTO(
    override val message: String? = null,
    val data: Data? = null,
    override val success: Boolean = false
) : HSONGeneric() {
    @Serializable
    data class Data(
        val token: String
    )
}
