/*
 * Declares the contract for a two-step password recovery screen. The nested State, Event and
 * Effect types are bound to UnidirectionalViewModel: the UI sends Events, reads State, and
 * receives Effects for navigation and errors.
 */
package it.galvotec.havanaecom.auth.forgotpassword

import it.galvotec.havanaecom.designsystem.viewmodel.UnidirectionalViewModel
import it.galvotec.havanaecom.model.navgation.OtpArgs

interface ForgotPasswordContract : UnidirectionalViewModel<ForgotPasswordContract.State, ForgotPasswordContract.Event, ForgotPasswordContract.Effect> {

    data class State(
        val step: ForgotPasswordSteps = ForgotPasswordSteps.CheckEMail,
        val loadingState: Boolean = false,
        val email: String = "",
        val password: String = "",
        val confirmPassword: String = "",
        )

    sealed class Effect {
        data class NavigateTo(val destination: Destination) : Effect()
        /**
         * Both parameters are nullable, so the message can come as a raw string or as an Int.
         */
        data class MessageError(val strMessage: String?, val resMessage: Int?) : Effect()
        data class FieldError(val field: ForgotPasswordFields, val error: Int) : Effect()
    }

    enum class ForgotPasswordSteps { CheckEMail, SetNewPassword }
    enum class ForgotPasswordFields { Email, Password, ConfirmPassword }

    sealed class Event {
        data object OnBack : Event()
        data object CheckEmail : Event()
        data object ChangePassword : Event()
        /**
         * A single event covers edits to all three fields, and field selects which State value it
         * targets.
         */
        data class OnValueChange(val field: ForgotPasswordFields, val value: String) : Event()
    }

    sealed class Destination {
        data object Back : Destination()
        data class Otp(val arg: OtpArgs) : Destination()
    }
}
