/*
 * Holds the email typed on the delete-account screen and, on submit, validates it locally before
 * asking the repository to delete the account. Field edits update a StateFlow. Transient feedback
 * goes through a SharedFlow that the collector also writes to, so loading, errors and navigation
 * share one effect stream.
 */
package it.galvotec.havanaecom.auth.deleteaccount

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.auth.utils.isValidEmail
import it.galvotec.havanaecom.data.repository.AuthRepository

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeleteAccountViewModel @Inject constructor(
    private val authRepository: AuthRepository,
) : ViewModel(), DeleteAccountContract {

    internal val mutableState = MutableStateFlow(DeleteAccountContract.State())
    override val state: StateFlow<DeleteAccountContract.State> = mutableState.asStateFlow()

    /**
     * MutableSharedFlow() has no replay or buffer, so an effect emitted while nothing collects is
     * dropped, and with collectors present, emit suspends until they take it.
     */
    internal val effectFlow: MutableSharedFlow<DeleteAccountContract.Effect> = MutableSharedFlow()
    override val effect: SharedFlow<DeleteAccountContract.Effect> = effectFlow.asSharedFlow()

    override fun event(event: DeleteAccountContract.Event) {
        when (event) {
            is DeleteAccountContract.Event.OnValueChange -> onValueChange(event.field, event.value)
            DeleteAccountContract.Event.Submit -> deleteAccount()
        }
    }

    private fun onValueChange(field: DeleteAccountContract.Fields, value: String) {
        mutableState.update {
            when (field) {
                DeleteAccountContract.Fields.EMail -> it.copy(email = value)
            }
        }
    }

    /**
     * Runs in viewModelScope, so the request is cancelled when the view model is cleared. An
     * invalid email ends here with a resource message only and never reaches the repository.
     */
    private fun deleteAccount() = viewModelScope.launch {
        effectFlow.emit(DeleteAccountContract.Effect.ShowLoading)
        val resMessageCheckEmail = checkEmail()

        if (resMessageCheckEmail != null) {
            effectFlow.emit(DeleteAccountContract.Effect.HideLoading)
            effectFlow.emit(
                DeleteAccountContract.Effect.MessageError(
                    null,
                    resMessageCheckEmail
                )
            )
        } else {
            authRepository.deleteAccount(mutableState.value.email).collect(DeleteAccountCollector(this@DeleteAccountViewModel))
        }
    }

    private fun checkEmail(): Int? {
        // Returns null when the email is valid; otherwise it returns the string resource to show.
        return if (mutableState.value.email.isValidEmail()) null else R.string.delete_account_error_email
    }

}
