/*
 * Account-deletion response overriding message and success, plus an optional nested payload.
 */
package it.galvotec.havanaecom.model.dto.auth

import it.galvotec.havanaecom.model.dto.HSONGeneric
import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountDTO(
    override val message: String? = null,
    override val success: Boolean = false,
    val data: Data? = null
) : HSONGeneric() {

    /**
     * Token defaults to an empty string when absent from the payload.
     */
    @Serializable
    data class Data(
        val token: String = ""
    )
}
