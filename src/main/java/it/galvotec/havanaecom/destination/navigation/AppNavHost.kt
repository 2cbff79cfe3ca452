/*
 * Hosts the app's Compose navigation graph, which starts at the dashboard route and is filled by
 * appNavigation.
 */
package it.galvotec.havanaecom.destination.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost

import it.galvotec.havanaecom.navigation.AppComposeNavigator
import it.galvotec.havanaecom.navigation.HavanaEcomScreens

@Composable
fun HavanaEcomAppNavHost(
    modifier: Modifier = Modifier,
    navHostController: NavHostController,
    composeNavigator: AppComposeNavigator,
    url: String? = null
) {
    // The NavHost itself gets no modifier; only the destinations built by appNavigation receive
    // it, along with the navigator and the optional url.
    NavHost(
        navController = navHostController,
        startDestination = HavanaEcomScreens.DashboardRoute.route
    ) {
        appNavigation(
            modifier = modifier,
            composeNavigator = composeNavigator,
            url = url
        )
    }
}
