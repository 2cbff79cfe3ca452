/*
 * Serializable response that reuses the generic message and success fields, which default to null
 * and false when missing.
 */
package it.galvotec.havanaecom.model.dto.auth

import it.galvotec.havanaecom.model.dto.HSONGeneric
import kotlinx.serialization.Serializable

@Serializable
data class CheckEmailDTO(
    override val message: String? = null,
    override val success: Boolean = false
) : HSONGeneric()
