/*
 * Serializable OTP reply whose fields and defaults match LogoutDTO, so success reads false when
 * absent.
 */
package it.galvotec.havanaecom.model.dto.auth

import it.galvotec.havanaecom.model.dto.HSONGeneric
import kotlinx.serialization.Serializable

@Serializable
data class OtpDTO(
    override val message: String? = null,
    override val success: Boolean = false,
) : HSONGeneric()
