/*
 * Builds the app's navigation graph by registering one composable destination per
 * HavanaEcomScreens route, keyed by the route's name. Every destination receives the same modifier
 * and AppComposeNavigator, so moving between screens goes through that navigator rather than
 * through a NavController held here. Only the dashboard and OTP routes declare arguments.
 */
package it.galvotec.havanaecom.destination.navigation

import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import it.galvotec.havanaecom.destination.destinations.DashboardDestination
import it.galvotec.havanaecom.destination.destinations.auth.DeleteAccountDestination
import it.galvotec.havanaecom.destination.destinations.auth.EditPasswordDestination
import it.galvotec.havanaecom.destination.destinations.auth.ForgotPasswordDestination
import it.galvotec.havanaecom.destination.destinations.auth.LoginDestination
import it.galvotec.havanaecom.destination.destinations.auth.OtpDestination
import it.galvotec.havanaecom.destination.destinations.auth.RegistrationDestination
import it.galvotec.havanaecom.navigation.AppComposeNavigator
import it.galvotec.havanaecom.navigation.HavanaEcomScreens

/**
 * Called inside a NavHost builder; url is read once when this builder runs and becomes the
 * dashboard's default argument, so a later change to it takes effect only if the graph is built
 * again.
 */
fun NavGraphBuilder.appNavigation(
    modifier: Modifier = Modifier,
    composeNavigator: AppComposeNavigator,
    url: String? = null
) {
    // "url" (a tapped notification's page) defaults to the value given, so the dashboard's
    // ViewModel finds it in its SavedStateHandle.
    composable(
        route = HavanaEcomScreens.DashboardRoute.name,
        arguments = listOf(navArgument("url") { type = NavType.StringType; nullable = true; defaultValue = url })
    ) {
        DashboardDestination(modifier = modifier, composeNavigator = composeNavigator)
    }

    composable(route = HavanaEcomScreens.LoginRoute.name) {
        // Login, DeleteAccount and Otp destinations take modifier positionally, so it must remain
        // their first parameter.
        LoginDestination(modifier, composeNavigator = composeNavigator)
    }

    composable(route = HavanaEcomScreens.DeleteAccountRoute.name) {
        DeleteAccountDestination(modifier, composeNavigator = composeNavigator)
    }

    composable(route = HavanaEcomScreens.EditPasswordRoute.name) {
        EditPasswordDestination(
            modifier = modifier,
            composeNavigator = composeNavigator
        )
    }

    composable(route = HavanaEcomScreens.ForgotPasswordRoute.name) {
        ForgotPasswordDestination(
            modifier = modifier,
            composeNavigator = composeNavigator
        )
    }

    composable(route = HavanaEcomScreens.RegistrationRoute.name) {
        RegistrationDestination(
            modifier = modifier,
            composeNavigator = composeNavigator
        )
    }

    // Only the OTP route carries arguments in its route. Without navArguments here, values in its
    // route would not be parsed into the back stack entry's arguments.
    composable(
        route = HavanaEcomScreens.OtpRoute.name,
        arguments = HavanaEcomScreens.OtpRoute.navArguments
    ) {
        // Like the other destinations it gets only modifier and navigator as parameters; the OTP
        // values reach it through the back stack entry's arguments.
        OtpDestination(modifier, composeNavigator = composeNavigator)
    }
}
