/*
 * Password-change response carrying only the overridden message and success, which default to null
 * and false when absent.
 */
package it.galvotec.havanaecom.model.dto.auth

import it.galvotec.havanaecom.model.dto.HSONGeneric
import kotlinx.serialization.Serializable

@Serializable
data class EditPasswordDTO(
    override val message: String? = null,
    override val success: Boolean = false
) : HSONGeneric()
