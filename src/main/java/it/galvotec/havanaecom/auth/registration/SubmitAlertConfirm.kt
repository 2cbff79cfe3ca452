package it.galvotec.havanaecom.auth.registration

import androidx.compose.runtime.MutableState

// Hides the submit alert and goes on to the login screen.
internal class SubmitAlertConfirm(private val navigateTo: (RegistrationContract.Destination) -> Unit, private val showSubmitAlert: MutableState<Boolean>) : () -> Unit  {
	override fun invoke() {
		// The alert is cleared before navigating, so its state is already false when login opens.
		showSubmitAlert.value = false;
		navigateTo.invoke(RegistrationContract.Destination.Login);
	}

}
