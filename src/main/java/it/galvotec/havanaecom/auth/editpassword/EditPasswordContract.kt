/*
 * Contract for a unidirectional password-change view model: the UI sends Events for field edits
 * and submit, renders State with both password fields and loading and alert data, and receives
 * one-off Effects for navigation or errors.
 */
package it.galvotec.havanaecom.auth.editpassword

import it.galvotec.havanaecom.designsystem.viewmodel.UnidirectionalViewModel
import it.galvotec.havanaecom.model.state.FieldDataHolder

interface EditPasswordContract :
    UnidirectionalViewModel<EditPasswordContract.State, EditPasswordContract.Event, EditPasswordContract.Effect> {
    sealed class Destination {
        data object Back : Destination()
    }

    sealed class Event {
        /**
         * One event type serves both inputs, with Fields selecting which password the value
         * updates.
         */
        data class OnValueChange(val field: Fields, val value: String) : Event()
        data object Submit : Event()
    }

    data class State(
        val oldPassword: FieldDataHolder<String> = FieldDataHolder(""),
        val newPassword: FieldDataHolder<String> = FieldDataHolder(""),
        val endAlertText: Int? = null,
        val loadingState: Boolean = false
    )

    sealed class Effect {
        data class NavigateTo(val destination: Destination) : Effect()
        /**
         * Both the text and Int message sources are nullable, so consumers must handle either or
         * both being absent.
         */
        data class MessageError(
            val strMessage: String?,
            val resMessage: Int?
        ) : Effect()
    }

    enum class Fields {
        OldPassword,
        NewPassword
    }
}
