/*
 * Runs the change-password screen's logic: the screen sends events, and the class keeps both
 * password fields and a loading flag in a state flow. One-off error messages go out on a separate
 * shared flow. A value-change event replaces the matching field. Submit sets loading, checks both
 * fields locally, and only when both pass calls the repository's editPassword flow. Success sets
 * the end-alert text, while invalid fields or a failed result clear loading and emit MessageError
 * effects.
 */
package it.galvotec.havanaecom.auth.editpassword

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.auth.utils.isValidPassword
import it.galvotec.havanaecom.data.repository.AuthRepository
import it.galvotec.havanaecom.model.errors.toAlertResMessage
import it.galvotec.havanaecom.model.errors.toAlertStrMessage
import it.galvotec.havanaecom.model.state.FieldDataHolder
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class EditPasswordViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel(), EditPasswordContract {

    /**
     * State starts from the contract's default State(), and asStateFlow exposes it read-only so
     * only this class changes it.
     */
    private val mutableState = MutableStateFlow(EditPasswordContract.State())
    override val state = mutableState.asStateFlow()

    /**
     * Has no replay and no buffer, so emit suspends until current collectors take the effect, and
     * an effect emitted while nobody collects is lost.
     */
    private val effectFlow = MutableSharedFlow<EditPasswordContract.Effect>()
    override val effect = effectFlow.asSharedFlow()

    override fun event(event: EditPasswordContract.Event) {
        // Any event other than OnValueChange or Submit falls through both checks and is ignored.
        if (event is EditPasswordContract.Event.OnValueChange)
            onValueChange(field = event.field, value = event.value)
        else if (event == EditPasswordContract.Event.Submit)
            submit()
    }

    // Validates every field, emitting an error effect for each invalid one.
    private suspend fun checkFields(): Boolean {
        // The loop does not stop at the first failure, so with both fields invalid the screen gets
        // two MessageError effects in the order of Fields.values().
        var result = true
        EditPasswordContract.Fields.values().forEach { field ->
            when (field) {
                EditPasswordContract.Fields.OldPassword -> {
                    // The cast expects the holder's value to be a String, which is what
                    // onValueChange stores.
                    if (!((state.value.oldPassword.value as String).isValidPassword())) {
                        result = false
                        effectFlow.emit(
                            EditPasswordContract.Effect.MessageError(
                                strMessage = null,
                                resMessage = R.string.edit_password_error_old_password
                            )
                        )
                    }
                }

                EditPasswordContract.Fields.NewPassword -> {
                    if (!((state.value.newPassword.value as String).isValidPassword())) {
                        result = false
                        effectFlow.emit(
                            EditPasswordContract.Effect.MessageError(
                                strMessage = null,
                                resMessage = R.string.edit_password_error_new_password
                            )
                        )
                    }
                }
            }
        }
        return result
    }

    private fun submit() = viewModelScope.launch {
        // Loading is switched on before validation, and both the failed-check branch and each
        // result of the request switch it off again.
        mutableState.update { it.copy(loadingState = true) }
        if (checkFields()) {
            // Both passwords are read from state once, when the call is made, so edits made while
            // the request is running don't change what was sent.
            authRepository.editPassword(
                newPassword = state.value.newPassword.value as String,
                oldPassword = state.value.oldPassword.value as String
            ).collect { result ->
                if (result.isSuccess) {
                    // Success leaves the field values untouched and only sets the alert text and
                    // clears loading.
                    mutableState.update {
                        it.copy(
                            endAlertText = R.string.edit_password_text_alert,
                            loadingState = false
                        )
                    }
                }
                // Failure clears loadingState and sends both message forms. Either may be null, so
                // the receiver picks whichever one is set.
                result.exceptionOrNull()?.let { e ->
                    mutableState.update { it.copy(loadingState = false) }
                    val messageRes: Int? = e.toAlertResMessage()
                    val messageString: String? = e.toAlertStrMessage()
                    effectFlow.emit(
                        EditPasswordContract.Effect.MessageError(
                            strMessage = messageString,
                            resMessage = messageRes
                        )
                    )
                }
            }
        } else mutableState.update { it.copy(loadingState = false) }
    }

    private fun onValueChange(
        field: EditPasswordContract.Fields,
        value: String
    ) = viewModelScope.launch {
        // update applies the change atomically, so two quick edits to different fields can't
        // overwrite each other's value.
        mutableState.update { currentState ->
            when (field) {
                EditPasswordContract.Fields.OldPassword -> {
                    // Each change builds a fresh holder from the raw value, replacing whatever the
                    // previous holder for that field contained.
                    currentState.copy(oldPassword = FieldDataHolder(value))
                }

                EditPasswordContract.Fields.NewPassword -> {
                    currentState.copy(newPassword = FieldDataHolder(value))
                }
            }
        }
    }
}
