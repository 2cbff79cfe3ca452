/*
 * Root serializable UI settings; auth is required, with no default.
 */
package it.galvotec.havanaecom.model.system.config.ui

import kotlinx.serialization.Serializable

@Serializable
data class UIConfig(
    val auth: AuthUIConfig,
)
