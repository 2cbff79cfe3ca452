/*
 * Adds the session ID header under key only when sID is non-null.
 */
package it.galvotec.havanaecom.network

import io.ktor.http.HeadersBuilder

internal fun HeadersBuilder.sessionID(sID: String?, key: String) {
    sID?.let {
        append(key, sID)
    }
}
