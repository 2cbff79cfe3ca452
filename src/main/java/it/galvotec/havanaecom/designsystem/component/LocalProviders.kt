/*
 * Hands app-wide values down a Compose subtree through static composition locals.
 * HavanaEcomLocalProviders supplies preferences, config, package name and logo, and
 * ProvideMapsIndoor supplies the map keys and the Activity. Composables read these locals only
 * inside the matching wrapper.
 */
package it.galvotec.havanaecom.designsystem.component

import android.app.Activity
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import it.galvotec.havanaecom.model.sp.LocalSharedPreferences
import it.galvotec.havanaecom.model.system.config.AppConfig
import it.galvotec.havanaecom.model.system.config.LocalAppConfig
import it.galvotec.havanaecom.model.system.config.LocalApplicationID
import it.galvotec.havanaecom.model.system.config.LocalLogoProvider

/**
 * The default throws, so reading this outside ProvideMapsIndoor fails during composition instead
 * of yielding an empty key.
 */
val LocalMapsPeopleApiKey = staticCompositionLocalOf<String> { error("No MapsPeopleApiKey provided") }

val LocalMapboxApiKey = staticCompositionLocalOf<String> { error("No MapboxApiKey provided") }

val LocalActivity = staticCompositionLocalOf<Activity> { error("No Activity provided") }

@Composable
fun HavanaEcomLocalProviders(
    preferences: SharedPreferences,
    appConfig: AppConfig,
    packageName: String,
    logo: Int,
    content: @Composable () -> Unit
) {
    // Static locals are not tracked per reader, so a changed value recomposes all of content.
    CompositionLocalProvider(
        LocalSharedPreferences provides preferences,
        LocalAppConfig provides appConfig,
        LocalApplicationID provides packageName,
        LocalLogoProvider provides logo,
    ) {
        content()
    }
}


@Composable
fun ProvideMapsIndoor(
    mapboxKey: String,
    mapsPeopleKey: String,
    activity: Activity,
    content: @Composable () -> Unit
) {
    // Must wrap any content that reads these three locals.
    CompositionLocalProvider(
        LocalMapboxApiKey provides mapboxKey,
        LocalActivity provides activity,
        LocalMapsPeopleApiKey provides mapsPeopleKey,
    ) {
        content()
    }
}
