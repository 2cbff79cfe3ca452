/*
 * Inverts the shared confirm-password flag on each call, so two clicks restore the starting value.
 */
package it.galvotec.havanaecom.auth.forgotpassword

import androidx.compose.runtime.MutableState

class ToggleConfirmPasswordVisibility(
    private val confirmPasswordVisibility: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        confirmPasswordVisibility.value = !confirmPasswordVisibility.value
    }
}
