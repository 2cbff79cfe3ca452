/*
 * Connects the delete-account screen to app navigation: a view model (Hilt-provided unless one is
 * passed in) is split by use into state, event and effect for DeleteAccountUI, and each
 * destination the UI requests is turned into a navigator call.
 */
package it.galvotec.havanaecom.destination.destinations.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import it.galvotec.havanaecom.auth.deleteaccount.DeleteAccountContract
import it.galvotec.havanaecom.auth.deleteaccount.DeleteAccountUI
import it.galvotec.havanaecom.auth.deleteaccount.DeleteAccountViewModel
import it.galvotec.havanaecom.designsystem.viewmodel.use
import it.galvotec.havanaecom.navigation.AppComposeNavigator
import it.galvotec.havanaecom.navigation.HavanaEcomScreens

@Composable
fun DeleteAccountDestination(modifier: Modifier = Modifier, model: DeleteAccountViewModel = hiltViewModel(), composeNavigator: AppComposeNavigator) {

    val (state, event, effect) = use(viewModel = model)
    DeleteAccountUI(modifier, state, event, effect, navigateTo = { destination ->
        when (destination) {

            DeleteAccountContract.Destination.Back -> {
                // Back does not simply pop this screen; it goes to the dashboard route through
                // navigateAndClearBackStack.
                composeNavigator.navigateAndClearBackStack(HavanaEcomScreens.DashboardRoute.route)
            }
            is DeleteAccountContract.Destination.Otp -> {
                // The Otp destination's args are built into the OTP route string by createRoute.
                composeNavigator.navigate(HavanaEcomScreens.OtpRoute.createRoute(destination.args))
            }
        }
    })
}
