/*
 * Describes a confirmation prompt whose title and text come from literal strings or string
 * resource ids, with a callback string carried alongside unchanged.
 */
package it.galvotec.havanaecom.model.ui

import android.content.Context
import androidx.annotation.StringRes

data class ConfirmData(
    private val strTitle: String?,
    private val strText: String?,
    private val resTitle: Int?,
    private val resText: Int?,
    val callback: String
) {
    /**
     * Literal strings take priority over resource ids; if both are null the text resolves to an
     * empty string.
     */
    fun getTitle(context: Context): String = strTitle ?: resTitle?.let { context.getString(it) } ?: ""
    fun getText(context: Context): String = strText ?: resText?.let { context.getString(it) } ?: ""

    companion object {
        fun strConfirmData(title: String, text: String, callback: String): ConfirmData {
            return ConfirmData(title, text, null, null, callback)
        }

        fun resConfirmData(@StringRes title: Int, @StringRes text: Int, callback: String): ConfirmData {
            return ConfirmData(null, null, title, text, callback)
        }
    }
}
