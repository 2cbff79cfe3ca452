/*
 * Connects the forgot-password screen to app navigation. The Hilt-provided view model is unpacked
 * with use into state, a dispatch function and effects, which are handed to ForgotPasswordUI. Each
 * destination the UI reports back is turned into a navigator call.
 */
package it.galvotec.havanaecom.destination.destinations.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordContract
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordUI
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordViewModel
import it.galvotec.havanaecom.designsystem.viewmodel.use
import it.galvotec.havanaecom.navigation.AppComposeNavigator
import it.galvotec.havanaecom.navigation.HavanaEcomScreens

@Composable
fun ForgotPasswordDestination(
    modifier: Modifier = Modifier,
    viewModel: ForgotPasswordViewModel = hiltViewModel(),
    composeNavigator: AppComposeNavigator
) {
    // The destructuring order matters: the first value is passed as state, the second as the event
    // handler and the third as effects.
    val (state, dispatch, effect) = use(viewModel)

    ForgotPasswordUI(
        modifier = modifier,
        state = state,
        effects = effect,
        event = dispatch,
    ) { destination ->
        when (destination) {
            is ForgotPasswordContract.Destination.Otp ->
                composeNavigator.navigate(HavanaEcomScreens.OtpRoute.createRoute(destination.arg))

            // Otp puts its argument into the OTP route, while Back only pops one entry with
            // navigateUp.
            ForgotPasswordContract.Destination.Back -> composeNavigator.navigateUp()
        }
    }
}
