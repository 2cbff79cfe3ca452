/*
 * Connects the OTP screen to app navigation. It takes state, an event sender and effects from the
 * view model through use, sends Init once, and turns each destination the UI reports into a
 * navigator call.
 */
package it.galvotec.havanaecom.destination.destinations.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import it.galvotec.havanaecom.auth.otp.OtpContract
import it.galvotec.havanaecom.auth.otp.OtpUI
import it.galvotec.havanaecom.auth.otp.OtpViewModel
import it.galvotec.havanaecom.designsystem.viewmodel.use
import it.galvotec.havanaecom.navigation.AppComposeNavigator
import it.galvotec.havanaecom.navigation.HavanaEcomScreens

@Composable
fun OtpDestination(
    modifier: Modifier = Modifier,
    composeNavigator: AppComposeNavigator,
    viewModel: OtpViewModel = hiltViewModel()
) {
    val (state, event, effects) = use(viewModel)
    // Keyed on Unit, this runs once when the screen enters composition, so recomposition does not
    // resend Init.
    LaunchedEffect(Unit) { event(OtpContract.Event.Init) }
    OtpUI(modifier, state, effects, event) {
        when(it) {
            // These four outcomes all go to the dashboard and clear the back stack, so Back cannot
            // return to the OTP screen.
            OtpContract.Destination.Dashboard,
            OtpContract.Destination.DeleteAccount,
            OtpContract.Destination.ForgotPassword,
            OtpContract.Destination.Registration ->
                composeNavigator.navigateAndClearBackStack(HavanaEcomScreens.DashboardRoute.route)
            // Login is pushed without clearing, keeping the OTP screen beneath it.
            OtpContract.Destination.Login -> composeNavigator.navigate(HavanaEcomScreens.LoginRoute.route)
            else -> {}
        }
    }
}
