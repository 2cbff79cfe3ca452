/*
 * Hosts the dashboard screen. It gets the view model from Hilt, collects its state through use and
 * sends Init once. It then turns DashboardUI's navigation requests into route navigation on the
 * app navigator.
 */
package it.galvotec.havanaecom.destination.destinations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import it.galvotec.havanaecom.dashboard.DashboardContract
import it.galvotec.havanaecom.dashboard.DashboardUI
import it.galvotec.havanaecom.dashboard.DashboardViewModel
import it.galvotec.havanaecom.designsystem.viewmodel.use
import it.galvotec.havanaecom.navigation.AppComposeNavigator
import it.galvotec.havanaecom.navigation.HavanaEcomScreens

@Composable
fun DashboardDestination(
    modifier: Modifier,
    model: DashboardViewModel = hiltViewModel(),
    composeNavigator: AppComposeNavigator,
) {
    // State comes from a lifecycle-aware collection, so each new state value recomposes this
    // destination, while dispatch forwards events to the view model.
    val (state, dispatch, effect) = use(viewModel = model)
    // The Unit key makes this run only on first composition, so recompositions do not resend Init;
    // it runs again if the destination leaves and re-enters composition.
    LaunchedEffect(Unit) {
        dispatch(DashboardContract.Event.Init)
    }
    DashboardUI(
        modifier = modifier,
        state = state,
        effect = effect,
        dispatch = dispatch,
        navigate = {
            when (it) {
                // Each listed destination maps one-to-one to its screen's route string.
                DashboardContract.NavDestination.Login -> {
                    composeNavigator.navigate(HavanaEcomScreens.LoginRoute.route)
                }
                DashboardContract.NavDestination.Registration -> {
                    composeNavigator.navigate(HavanaEcomScreens.RegistrationRoute.route)
                }
                DashboardContract.NavDestination.EditPassword -> {
                    composeNavigator.navigate(HavanaEcomScreens.EditPasswordRoute.route)
                }
                DashboardContract.NavDestination.DeleteAccount -> {
                    composeNavigator.navigate(HavanaEcomScreens.DeleteAccountRoute.route)
                }
                DashboardContract.NavDestination.ForgotPassword -> {
                    composeNavigator.navigate(HavanaEcomScreens.ForgotPasswordRoute.route)
                }

                else -> Unit
            }
        },
    )
}
