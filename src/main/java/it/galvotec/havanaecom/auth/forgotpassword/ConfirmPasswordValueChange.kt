/*
 * Wraps each new string value in an OnValueChange event tagged ConfirmPassword and passes it to
 * the supplied event callback.
 */
package it.galvotec.havanaecom.auth.forgotpassword

class ConfirmPasswordValueChange(
    private val event: (ForgotPasswordContract.Event) -> Unit
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        event(
            ForgotPasswordContract.Event.OnValueChange(
                ForgotPasswordContract.ForgotPasswordFields.ConfirmPassword,
                value
            )
        )
    }
}
