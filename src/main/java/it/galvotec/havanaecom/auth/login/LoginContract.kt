/*
 * Declares the types a login view model exchanges with its screen. Submit carries the entered
 * credentials in, and one-shot Effects report loading, navigation or errors back out.
 */
package it.galvotec.havanaecom.auth.login

import it.galvotec.havanaecom.designsystem.viewmodel.UnidirectionalViewModel

interface LoginContract :
    UnidirectionalViewModel<LoginContract.State, LoginContract.Event, LoginContract.Effect> {

    object State

    sealed class Event {
        data class Submit(
            val email: String,
            val password: String
        ) : Event()
    }

    sealed class Effect {
        data object ShowLoading : Effect()
        data object HideLoading : Effect()
        data class NavigateTo(val destination: LoginNavigationDestination) : Effect()
        /**
         * Either field may be null, so a message can arrive as plain text, as a string resource
         * id, or as both.
         */
        data class MessageError(
            val strMessage: String?,
            val resMessage: Int?
        ) : Effect()
    }

}
