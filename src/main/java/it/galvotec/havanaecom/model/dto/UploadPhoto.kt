/*
 * Serializable response whose message defaults to null and whose success defaults to false when
 * absent.
 */
package it.galvotec.havanaecom.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class UploadPhoto(
    override val message: String? = null,
    override val success: Boolean = false
) : HSONGeneric()
