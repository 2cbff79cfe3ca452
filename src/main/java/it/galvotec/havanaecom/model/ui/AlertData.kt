/*
 * Carries an alert's title and text as literal strings or string resource ids, turning them into
 * text only once a Context is given.
 */
package it.galvotec.havanaecom.model.ui

import android.content.Context
import androidx.annotation.StringRes

data class AlertData(
    private val strTitle: String?,
    private val strText: String?,
    private val resTitle: Int?,
    private val resText: Int?
) {
    /**
     * A literal string wins over a resource id; with both null the result is an empty string.
     */
    fun getTitle(context: Context): String =
        strTitle ?: resTitle?.let { context.getString(it) } ?: ""

    fun getText(context: Context): String = strText ?: resText?.let { context.getString(it) } ?: ""

    companion object {
        fun strAlertData(title: String, text: String): AlertData =
            AlertData(title, text, null, null)

        fun resAlertData(@StringRes title: Int, @StringRes text: Int): AlertData =
            AlertData(null, null, title, text)
    }
}
