package it.galvotec.havanaecom.navigation

import androidx.navigation.NavController
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Screens ask for navigation through this object; the NavHost's controller carries the commands
 * out while Navigation collects them.
 */
abstract class AppComposeNavigator {

    protected val navigationCommands = MutableSharedFlow<(NavController) -> Unit>(extraBufferCapacity = Int.MAX_VALUE)

    abstract fun navigate(route: String)

    abstract fun navigateAndClearBackStack(route: String)

    fun navigateUp() {
        navigationCommands.tryEmit { it.navigateUp() }
    }

    /**
     * Suspends for as long as the controller is shown, running each command on it.
     */
    suspend fun handleNavigationCommands(navController: NavController) {
        navigationCommands.collect { it(navController) }
    }
}
