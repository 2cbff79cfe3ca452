/*
 * Logs any value, null included, through its toString under a shared default tag; log and logE
 * both write at error level.
 */
package it.galvotec.havanaecom.model.log

import android.util.Log

fun Any?.log(tag: String = "havana ecom") {
    Log.e(tag, toString())
}

fun Any?.logE(tag: String = "havana ecom") {
    Log.e(tag, toString())
}

fun Any?.logI(tag: String = "havana ecom") {
    Log.i(tag, toString())
}

fun Any?.logV(tag: String = "havana ecom") {
    Log.v(tag, toString())
}

fun Any?.logD(tag: String = "havana ecom") {
    Log.d(tag, toString())
}
