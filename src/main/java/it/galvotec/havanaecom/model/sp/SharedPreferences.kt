/*
 * Names the app's preferences file, exposes it to Compose through a composition local, and wraps
 * its two keys as typed properties.
 */
package it.galvotec.havanaecom.model.sp

import android.content.SharedPreferences
import androidx.compose.runtime.compositionLocalOf

/**
 * SHARED PREFERENCES CONTEXT CREATION
 */
const val spName = "havana_ecom_shared_preferences"
/**
 * Reading this without an enclosing provider throws, so a CompositionLocalProvider must supply the
 * instance first.
 */
val LocalSharedPreferences = compositionLocalOf<SharedPreferences> { error("No SharedPreferences provided") }

// Key fields
const val keySessionID = "session_id"
const val keyToken = "token"

var SharedPreferences.sessionID: String?
    get() = getString(keySessionID, null)
    set(value) {
        // apply writes asynchronously; setting null removes the key, so the getter returns null
        // again.
        edit().putString(keySessionID, value).apply()
    }
/**
 * A missing token reads as an empty string.
 */
var SharedPreferences.notificationToken: String
    get() = getString(keyToken, "") ?: ""
    set(value) {
        edit().putString(keyToken, value).apply()
    }
fun SharedPreferences.spClear() {
    // Removes every key in this file, session id and token alike.
    edit().clear().apply()
}
