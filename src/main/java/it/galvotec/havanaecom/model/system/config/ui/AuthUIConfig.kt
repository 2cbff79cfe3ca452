/*
 * Serializable auth UI settings; login defaults to null, so input may omit it.
 */
package it.galvotec.havanaecom.model.system.config.ui

import kotlinx.serialization.Serializable

@Serializable
data class AuthUIConfig(
    val login: LoginUIConfig? = null,
)
