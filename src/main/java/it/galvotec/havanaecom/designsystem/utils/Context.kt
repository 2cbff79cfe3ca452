/*
 * Follows a Context's chain of baseContext wrappers to the first AppCompatActivity. It returns
 * null when it reaches a context that is not a wrapper.
 */
package it.galvotec.havanaecom.designsystem.utils

import android.content.Context
import android.content.ContextWrapper
import androidx.appcompat.app.AppCompatActivity

fun Context.getActivity(): AppCompatActivity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is AppCompatActivity) {
            return ctx
        }
        ctx = ctx.baseContext
    }
    return null
}
