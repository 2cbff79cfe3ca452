/*
 * Connects the edit-password screen to app navigation: a view model (Hilt-provided unless one is
 * passed in) is split by use into state, event and effect for EditPasswordUI, and the UI's Back
 * request becomes navigateUp.
 */
package it.galvotec.havanaecom.destination.destinations.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import it.galvotec.havanaecom.auth.editpassword.EditPasswordContract
import it.galvotec.havanaecom.auth.editpassword.EditPasswordUI
import it.galvotec.havanaecom.auth.editpassword.EditPasswordViewModel
import it.galvotec.havanaecom.designsystem.viewmodel.use
import it.galvotec.havanaecom.navigation.AppComposeNavigator

@Composable
fun EditPasswordDestination(modifier: Modifier = Modifier, composeNavigator: AppComposeNavigator, model: EditPasswordViewModel = hiltViewModel()) {

    val (state, event, effect) = use(viewModel = model)
    // Effect is passed before event here, the reverse of the destructured order, so these
    // positions must match EditPasswordUI's parameter order.
    EditPasswordUI(modifier, state, effect, event, navigateTo = { destination ->
        when (destination) {

            EditPasswordContract.Destination.Back -> composeNavigator.navigateUp()
        }
    })
}
