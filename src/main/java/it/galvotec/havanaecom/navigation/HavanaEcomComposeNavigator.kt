package it.galvotec.havanaecom.navigation

import javax.inject.Inject

class HavanaEcomComposeNavigator @Inject constructor() : AppComposeNavigator() {

    override fun navigate(route: String) {
        navigationCommands.tryEmit { it.navigate(route) { launchSingleTop = true } }
    }

    /**
     * Empties the back stack first, so back from the new screen leaves the app.
     */
    override fun navigateAndClearBackStack(route: String) {
        navigationCommands.tryEmit {
            it.navigate(route) {
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
