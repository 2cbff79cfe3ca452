/*
 * Shared base for serializable responses that carry an optional message and a success flag.
 */
package it.galvotec.havanaecom.model.dto

import kotlinx.serialization.Serializable

@Serializable
abstract class HSONGeneric {
    abstract val message: String?
    abstract val success: Boolean
}
