/*
 * Gives error handling a string resource id for errors that carry one, or their localized text.
 */
package it.galvotec.havanaecom.model.errors

class AndroidLocalizedException(val resMessage: Int) : Throwable()

fun Throwable.toAlertResMessage(): Int? {
    return if (this is AndroidLocalizedException) {
        resMessage
    } else {
        null
    }
}

fun Throwable.toAlertStrMessage(): String? {
    return localizedMessage
}
