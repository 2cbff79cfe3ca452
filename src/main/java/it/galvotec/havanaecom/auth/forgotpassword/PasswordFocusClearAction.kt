/*
 * Clears focus through the held FocusManager when a keyboard action fires; the action scope passed
 * in is unused.
 */
package it.galvotec.havanaecom.auth.forgotpassword

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

class PasswordFocusClearAction(
    private val passwordFocusManager: FocusManager
) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        passwordFocusManager.clearFocus()
    }
}
