/*
 * Hosts the app's navigation graph on a remembered NavController and lets the AppComposeNavigator
 * drive it.
 */
package it.galvotec.havanaecom.destination.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.navigation.compose.rememberNavController

import it.galvotec.havanaecom.navigation.AppComposeNavigator

@Composable
fun Navigation(modifier: Modifier = Modifier, composeNavigator: AppComposeNavigator, url: String? = null) {
    val controller = rememberNavController()

    // Runs once while Navigation stays composed, feeding navigator commands to the controller.
    LaunchedEffect(Unit) {
        composeNavigator.handleNavigationCommands(controller)
    }

    HavanaEcomAppNavHost(modifier, controller, composeNavigator, url)
}
