/*
 * Wraps a shared Compose boolean state as a no-argument callback that negates the state's value on
 * every call.
 */
package it.galvotec.havanaecom.auth.registration

import androidx.compose.runtime.MutableState

// Flips the visibility of the confirm-password field.
internal class ConfirmPasswordVisibilityToggle(private val confirmPasswordVisibility: MutableState<Boolean>) : () -> Unit  {
	override fun invoke() {
		val mutableState = confirmPasswordVisibility;
		mutableState.value = !mutableState.value;
	}

}
