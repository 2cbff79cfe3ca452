/*
 * Prefixes a path with the base URL and a language segment.
 */
package it.galvotec.havanaecom.network

import android.annotation.SuppressLint
import java.util.Locale

@SuppressLint("ConstantLocale")
internal fun String.toAPIUrl(baseURL: String): String {
    // Only the exact Italy locale gives it; it_CH gives en.
    val lang = if (Locale.getDefault() == Locale.ITALY) "it" else "en"
    return "$baseURL/$lang/$this"
}
