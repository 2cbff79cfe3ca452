/*
 * Closes the image overlay and passes any pending notification string to the web view as a JS
 * event.
 */
package it.galvotec.havanaecom.dashboard

import androidx.compose.runtime.MutableState
import it.galvotec.havanaecom.web.js.loadJEvent
import it.galvotec.havanaecom.web.view.WebViewNavigator

/** Hides the image and forwards any pending notification to the web view. */
class DismissNotificationAction(
    private val showImageState: MutableState<Boolean>,
    private val notificationState: MutableState<String?>,
    private val webViewNavigator: WebViewNavigator
) : () -> Unit {
    override fun invoke() {
        showImageState.value = false
        notificationState.value?.let { notification ->
            webViewNavigator.loadJEvent("notification_app", notification)
        }
        // Cleared after sending, so a second invoke finds null and sends nothing again.
        notificationState.value = null
    }
}
