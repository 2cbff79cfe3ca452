/*
 * A resend response holding only the inherited message and success, each defaulted when absent.
 */
package it.galvotec.havanaecom.model.dto.auth

import it.galvotec.havanaecom.model.dto.HSONGeneric
import kotlinx.serialization.Serializable

@Serializable
data class ResendDTO(
    override val message: String? = null,
    override val success: Boolean = false) : HSONGeneric()
