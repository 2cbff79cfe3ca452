/*
 * Compose composition locals for the config, application ID and logo; reading one with nothing
 * provided throws.
 */
@file:JvmName("AppConfigKt")

package it.galvotec.havanaecom.model.system.config

import androidx.compose.runtime.compositionLocalOf

val LocalAppConfig = compositionLocalOf<AppConfig> { error("No App Config provided") }
val LocalApplicationID = compositionLocalOf<String> { error("No Application ID provided") }
val LocalLogoProvider = compositionLocalOf<Int> { error("No Logo provided") }
