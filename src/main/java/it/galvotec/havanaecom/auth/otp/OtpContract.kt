/*
 * Declares the OTP screen's state, the input events and the one-off effects, and passes them as
 * the type arguments of UnidirectionalViewModel.
 */
package it.galvotec.havanaecom.auth.otp

import it.galvotec.havanaecom.designsystem.viewmodel.UnidirectionalViewModel

interface OtpContract : UnidirectionalViewModel<OtpContract.State, OtpContract.Event, OtpContract.Effect> {

    data class State(
        val code: String = "",
        val endAlertState: Int? = null,
        val resendAlertState: Int? = null,
    )

    sealed class Event {
        data object Init : Event()
        data class OnCodeEdit(val code: String) : Event()
        data object Submit : Event()
        data object ResendOtp : Event()
        data object ClearResendAlert : Event()
        data object OnBack : Event()
    }

    sealed class Effect {
        /**
         * Carries an error as a literal string or an Int id; both are nullable, so a sender may
         * set either, both or neither.
         */
        data class MessageError(
            val strMessage: String?,
            val resMessage: Int?
        ) : Effect()

        data object ShowLoading : Effect()
        data object HideLoading : Effect()
        data object ResetTimer : Effect()
        data class NavigateTo(val destination: Destination) : Effect()
    }

    /**
     * The closed set of screens that NavigateTo can target.
     */
    enum class Destination {
        DeleteAccount,
        ForgotPassword,
        Registration,
        Dashboard,
        Login
    }
}
