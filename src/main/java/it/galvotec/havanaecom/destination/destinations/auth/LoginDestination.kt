/*
 * Binds the login screen to navigation. The Hilt-provided view model is unpacked with use, and its
 * dispatch and effects go to LoginUI. Each destination LoginUI emits is mapped to a navigator
 * call.
 */
package it.galvotec.havanaecom.destination.destinations.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import it.galvotec.havanaecom.auth.login.LoginNavigationDestination
import it.galvotec.havanaecom.auth.login.LoginUI
import it.galvotec.havanaecom.auth.login.LoginViewModel
import it.galvotec.havanaecom.designsystem.viewmodel.use
import it.galvotec.havanaecom.navigation.AppComposeNavigator
import it.galvotec.havanaecom.navigation.HavanaEcomScreens

@Composable
fun LoginDestination(
    modifier: Modifier = Modifier,
    isRootView: Boolean = true,
    viewModel: LoginViewModel = hiltViewModel(),
    composeNavigator: AppComposeNavigator
) {
    // The first value is discarded, so LoginUI is given only the event handler and effects, not
    // view-model state.
    val (_, dispatch, effect) = use(viewModel)

    LoginUI(
        modifier = modifier,
        isRootView = isRootView,
        event = dispatch,
        effect = effect
    ) {
        // Any destination not matched by the branches below reaches the else branch and causes no
        // navigation.
        when (it) {
            LoginNavigationDestination.Registration ->
                composeNavigator.navigate(
                    HavanaEcomScreens.RegistrationRoute.route
                )

            // Dashboard is the only branch here that uses navigateAndClearBackStack instead of
            // navigate or navigateUp.
            LoginNavigationDestination.Dashboard -> composeNavigator.navigateAndClearBackStack(HavanaEcomScreens.DashboardRoute.route)
            LoginNavigationDestination.Back -> composeNavigator.navigateUp()
            LoginNavigationDestination.ForgotPassword -> composeNavigator.navigate(HavanaEcomScreens.ForgotPasswordRoute.route)
            else -> {}
        }
    }
}
