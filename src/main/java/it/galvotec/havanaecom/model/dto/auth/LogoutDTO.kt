/*
 * Serializable logout reply that overrides HSONGeneric's message and success; absent fields
 * default to null and false.
 */
package it.galvotec.havanaecom.model.dto.auth

import it.galvotec.havanaecom.model.dto.HSONGeneric
import kotlinx.serialization.Serializable

@Serializable
data class LogoutDTO(
    override val message: String? = null,
    override val success: Boolean = false,
) : HSONGeneric()
