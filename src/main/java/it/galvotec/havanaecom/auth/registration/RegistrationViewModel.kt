/*
 * Drives a sign-up form: it holds the entered fields and a loading flag in a state flow, and it
 * sends one-time UI effects through a shared flow. The UI sends events to `event`, which either
 * writes a single field into the state or starts a submit. A submit sets the loading flag and then
 * checks every field. When all fields pass, it calls the repository and, depending on the result,
 * finishes sign-up, moves to OTP verification or shows an error. Each path clears the loading flag
 * before it sends its effect.
 */
package it.galvotec.havanaecom.auth.registration

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.auth.utils.isValidEmail
import it.galvotec.havanaecom.auth.utils.isValidPassword
import it.galvotec.havanaecom.data.repository.AuthRepository
import it.galvotec.havanaecom.model.dto.auth.OtpType
import it.galvotec.havanaecom.model.errors.toAlertResMessage
import it.galvotec.havanaecom.model.errors.toAlertStrMessage
import it.galvotec.havanaecom.model.navgation.OtpArgs
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class RegistrationViewModel @Inject constructor(
    private val authRepo: AuthRepository
) :
    ViewModel(), RegistrationContract {
    /**
     * The single source of the form's values; every change goes through `update`, which swaps the
     * whole immutable `State` atomically.
     */
    private val mutableState = MutableStateFlow(RegistrationContract.State())
    override val state = mutableState.asStateFlow()
    /**
     * With no replay and no buffer, `emit` suspends until current collectors take the effect, and
     * an effect emitted while nothing collects is dropped.
     */
    private val effectFlow = MutableSharedFlow<RegistrationContract.Effect>()
    override val effect: SharedFlow<RegistrationContract.Effect> = effectFlow.asSharedFlow()

    /**
     * The `when` dispatches on the sealed event type; an `OnValueChange` carries both a string and
     * a boolean, and `onChangeValue` picks whichever one the field needs.
     */
    override fun event(event: RegistrationContract.Event) {
        when (event) {
            is RegistrationContract.Event.OnValueChange -> onChangeValue(
                event.type,
                event.value,
                event.privacy
            )

            RegistrationContract.Event.Submit -> submit()
        }
    }

    /**
     * For `PRIVACY`, only the `privacy` flag is stored and `value` is ignored; for every other
     * field, only `value` is stored.
     */
    private fun onChangeValue(
        field: RegistrationContract.FieldType,
        value: String,
        privacy: Boolean
    ): Job {
        return viewModelScope.launch {
            mutableState.update {
                when (field) {
                    RegistrationContract.FieldType.EMAIL -> it.copy(email = value)
                    RegistrationContract.FieldType.PASSWORD -> it.copy(password = value)
                    RegistrationContract.FieldType.PRIVACY -> it.copy(privacy = privacy)
                    RegistrationContract.FieldType.NAME -> it.copy(name = value)
                    RegistrationContract.FieldType.SURNAME -> it.copy(surname = value)
                    RegistrationContract.FieldType.CONFIRM_PASSWORD -> it.copy(
                        confirmPassword = value
                    )
                }
            }
        }
    }

    /**
     * Does not stop at the first failure: it checks every `FieldType` entry in declaration order
     * and emits one `FieldError` for each invalid field. For example, an empty name and a
     * mismatched confirmation give two errors and return false.
     */
    private suspend fun checkFields(): Boolean {
        var valid = true
        RegistrationContract.FieldType.entries.forEach {
            when (it) {
                RegistrationContract.FieldType.EMAIL -> {
                    val email = state.value.email
                    // A whitespace-only entry such as "   " fails here, before the format check in
                    // `isValidEmail` is reached.
                    if (email.isEmpty() || email.isBlank() || !email.isValidEmail()) {
                        effectFlow.emit(
                            RegistrationContract.Effect.FieldError(
                                it,
                                R.string.registration_error_email
                            )
                        )
                        valid = false
                    }
                }

                RegistrationContract.FieldType.PASSWORD -> {
                    val password = state.value.password
                    if (password.isEmpty() || password.isBlank() || !password.isValidPassword()) {
                        effectFlow.emit(
                            RegistrationContract.Effect.FieldError(
                                it,
                                R.string.registration_error_password
                            )
                        )
                        valid = false
                    }
                }

                RegistrationContract.FieldType.PRIVACY -> {
                    // Sign-up cannot go ahead unless the privacy flag has been set to true.
                    if (!state.value.privacy) {
                        effectFlow.emit(
                            RegistrationContract.Effect.FieldError(
                                it,
                                R.string.registration_error_privicy
                            )
                        )
                        valid = false
                    }
                }

                RegistrationContract.FieldType.CONFIRM_PASSWORD -> {
                    val confirmpassword = state.value.confirmPassword
                    // The confirmation must match the current password exactly, character for
                    // character, so "abc1" against "abc2" fails, as does any difference in case or
                    // trailing spaces.
                    if (confirmpassword.isEmpty() || confirmpassword.isBlank() ||
                        confirmpassword != state.value.password
                    ) {
                        effectFlow.emit(
                            RegistrationContract.Effect.FieldError(
                                it,
                                R.string.registration_error_confirm_password
                            )
                        )
                        valid = false
                    }
                }

                // Name and surname only need some non-blank text; their format is not checked.
                RegistrationContract.FieldType.NAME -> {
                    val name = state.value.name
                    if (name.isEmpty() || name.isBlank()) {
                        effectFlow.emit(
                            RegistrationContract.Effect.FieldError(
                                it,
                                R.string.registration_error_name
                            )
                        )
                        valid = false
                    }
                }

                RegistrationContract.FieldType.SURNAME -> {
                    val surname = state.value.surname
                    if (surname.isEmpty() || surname.isBlank()) {
                        effectFlow.emit(
                            RegistrationContract.Effect.FieldError(
                                it,
                                R.string.registration_error_surname
                            )
                        )
                        valid = false
                    }
                }
            }
        }
        return valid
    }

    /**
     * Every field is read from `state.value` inside the coroutine, so the request uses whatever
     * the form holds when the coroutine runs.
     */
    private fun submit(): Job {
        return viewModelScope.launch {
            // The loading flag is set before validation so the UI shows progress at once; both the
            // failed-validation branch and every repository outcome reset it.
            mutableState.update {
                it.copy(
                    loadingState = true
                )
            }

            if (checkFields()) {

                // `registration` returns a flow of `Result` values, and `collect` suspends this
                // coroutine until that flow completes, handling each emission in turn.
                authRepo.registration(
                    state.value.email,
                    state.value.password,
                    state.value.name,
                    state.value.surname
                ).collect {

                    if (it.isSuccess) {
                        val value = it.getOrThrow()
                        // When `externalRegistrationSuccess` is true, sign-up is treated as
                        // finished and the screen gets `OnSubmit`; otherwise the returned token is
                        // used to open OTP verification.
                        if (value.externalRegistrationSuccess) {
                            mutableState.update { current ->
                                current.copy(loadingState = false)
                            }
                            effectFlow.emit(
                                RegistrationContract.Effect.OnSubmit
                            )
                        } else {
                            mutableState.update { current ->
                                current.copy(loadingState = false)
                            }
                            // The OTP screen gets the token from the response, the email currently
                            // in state and the `REGISTRATION` service type.
                            val args = OtpArgs(
                                token = value.token,
                                email = state.value.email,
                                service = OtpType.REGISTRATION
                            )
                            effectFlow.emit(
                                RegistrationContract.Effect.NavigateTo(
                                    RegistrationContract.Destination.Otp(
                                        args
                                    )
                                )
                            )
                        }
                    }
                    // `exceptionOrNull` is non-null only for a failed `Result`, so for each
                    // emission exactly one of the success and failure branches runs.
                    it.exceptionOrNull()?.let { exception ->
                        mutableState.update { current ->
                            current.copy(loadingState = false)
                        }
                        // The error effect carries both a string-resource message and a
                        // plain-string message derived from the same exception.
                        val message = exception.toAlertResMessage()
                        val messageError = exception.toAlertStrMessage()
                        effectFlow.emit(
                            RegistrationContract.Effect.MessageError(messageError, message)
                        )
                    }
                }
            } else mutableState.update { it.copy(loadingState = false) }
        }
    }
}
