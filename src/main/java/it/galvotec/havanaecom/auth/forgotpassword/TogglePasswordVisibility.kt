/*
 * Inverts the shared password flag on each call, so two clicks restore it.
 */
package it.galvotec.havanaecom.auth.forgotpassword

import androidx.compose.runtime.MutableState

class TogglePasswordVisibility(
    private val passwordVisibility: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        passwordVisibility.value = !passwordVisibility.value
    }
}
