/*
 * Declares the delete-account screen's state, the events the view sends in, and the one-off
 * effects and navigation destinations the view model sends back. UnidirectionalViewModel binds
 * these three types together.
 */
package it.galvotec.havanaecom.auth.deleteaccount

import it.galvotec.havanaecom.designsystem.viewmodel.UnidirectionalViewModel
import it.galvotec.havanaecom.model.navgation.OtpArgs

interface DeleteAccountContract :
    UnidirectionalViewModel<DeleteAccountContract.State, DeleteAccountContract.Event, DeleteAccountContract.Effect> {
    data class State(val email: String = "")

    enum class Fields {
        EMail,
    }

    sealed class Event {
        data class OnValueChange(val field: Fields, val value: String) : Event()
        data object Submit : Event()
    }

    sealed class Effect {
        data object ShowLoading : Effect()
        data object HideLoading : Effect()
        /**
         * Either message may be null: the local email check fills only resMessage, while
         * repository failures can supply both.
         */
        data class MessageError(
            val strMessage: String?,
            val resMessage: Int?,
        ) : Effect()

        data class NavigateTo(val destination: Destination) : Effect()
    }

    sealed class Destination {
        data class Otp(val args: OtpArgs) : Destination()
        data object Back : Destination()
    }
}
