/*
 * Maps the destination picked on the login screen to an action: registration and forgot-password
 * become dashboard events, the dashboard destination loads its URL in the web view, and Back is
 * only logged.
 */
package it.galvotec.havanaecom.dashboard

import android.content.Context
import android.content.SharedPreferences
import it.galvotec.havanaecom.auth.login.LoginNavigationDestination
import it.galvotec.havanaecom.dashboard.DashboardContract.Event
import it.galvotec.havanaecom.model.log.log
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.AppConfig
import it.galvotec.havanaecom.web.utils.toWebViewUrl
import it.galvotec.havanaecom.web.view.WebViewNavigator

/** Handles the destination chosen after login. */
class LoginDestinationHandler(
    private val webViewNavigator: WebViewNavigator,
    private val appConfig: AppConfig,
    private val context: Context,
    private val sp: SharedPreferences,
    private val event: (Event) -> Unit
) : (LoginNavigationDestination) -> Unit {
    override fun invoke(destination: LoginNavigationDestination) {
        when (destination) {
            LoginNavigationDestination.Registration -> event(Event.Registration)
            LoginNavigationDestination.ForgotPassword -> event(Event.ForgotPassword)
            // The session ID from SharedPreferences is passed under the configured key, and when
            // none is stored an empty string is sent instead.
            LoginNavigationDestination.Dashboard -> webViewNavigator.loadUrl(
                appConfig.dashboardURL.toWebViewUrl(appConfig, context),
                mapOf(appConfig.sessionIDKey to (sp.sessionID ?: ""))
            )
            // Reaching Back here is treated as a logic error, so nothing navigates.
            LoginNavigationDestination.Back -> log("Error in logic, dont call Back if isRootView is false")
            else -> {}
        }
    }
}
