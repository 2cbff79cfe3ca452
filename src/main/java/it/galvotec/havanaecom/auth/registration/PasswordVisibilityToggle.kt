package it.galvotec.havanaecom.auth.registration

import androidx.compose.runtime.MutableState

// Flips the visibility of the password field.
internal class PasswordVisibilityToggle(private val passwordVisibility: MutableState<Boolean>) : () -> Unit  {
	/**
	 * Each call inverts the current value, so two calls restore it.
	 */
	override fun invoke() {
		val mutableState = passwordVisibility;
		mutableState.value = !mutableState.value;
	}

}
