/*
 * Connects the registration screen to navigation by mapping each destination RegistrationUI
 * reports to a navigator call; unlike the OTP destination, it sends no start-up event.
 */
package it.galvotec.havanaecom.destination.destinations.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import it.galvotec.havanaecom.auth.registration.RegistrationContract
import it.galvotec.havanaecom.auth.registration.RegistrationUI
import it.galvotec.havanaecom.auth.registration.RegistrationViewModel
import it.galvotec.havanaecom.designsystem.viewmodel.use
import it.galvotec.havanaecom.navigation.AppComposeNavigator
import it.galvotec.havanaecom.navigation.HavanaEcomScreens

@Composable
fun RegistrationDestination(
    modifier: Modifier = Modifier,
    composeNavigator: AppComposeNavigator,
    viewModel: RegistrationViewModel = hiltViewModel()
) {
    val (state, event, effects) = use(viewModel)
    RegistrationUI(modifier, state, effects, event) {
        when(it) {
            RegistrationContract.Destination.Back -> composeNavigator.navigateUp()
            is RegistrationContract.Destination.Otp -> composeNavigator.navigate(HavanaEcomScreens.OtpRoute.createRoute(it.arg))
            // Login is pushed normally, leaving registration on the back stack.
            RegistrationContract.Destination.Login -> composeNavigator.navigate(HavanaEcomScreens.LoginRoute.route)
            else -> {}
        }
    }
}
