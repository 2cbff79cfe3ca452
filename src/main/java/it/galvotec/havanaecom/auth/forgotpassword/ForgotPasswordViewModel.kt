/*
 * Drives a two-step forgot-password screen: UI events enter through event, which dispatches to
 * coroutines in viewModelScope that validate input, call AuthRepository and publish results.
 * Lasting UI data (typed fields, loading flag, current step) lives in a StateFlow, while one-shot
 * outcomes such as field errors, alert messages and navigation go out on a SharedFlow. The
 * expected order is an email check first, which on success moves the step to SetNewPassword, then
 * a password change whose success navigates to the OTP screen with the returned token.
 */
package it.galvotec.havanaecom.auth.forgotpassword

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordContract.ForgotPasswordFields
import it.galvotec.havanaecom.auth.forgotpassword.ForgotPasswordContract.ForgotPasswordSteps
import it.galvotec.havanaecom.auth.utils.isValidPassword
import it.galvotec.havanaecom.data.repository.AuthRepository
import it.galvotec.havanaecom.model.dto.auth.OtpType
import it.galvotec.havanaecom.model.errors.toAlertResMessage
import it.galvotec.havanaecom.model.errors.toAlertStrMessage
import it.galvotec.havanaecom.model.navgation.OtpArgs
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ForgotPasswordViewModel @Inject constructor(
    private val authRepo: AuthRepository,
) : ViewModel(), ForgotPasswordContract {

    private val mutableState =
        MutableStateFlow(ForgotPasswordContract.State())
    override val state: StateFlow<ForgotPasswordContract.State> = mutableState.asStateFlow()

    /**
     * With no replay or buffer, an emit made while nothing collects is dropped, so the screen must
     * be collecting to see errors or navigation.
     */
    private val effectFlow = MutableSharedFlow<ForgotPasswordContract.Effect>()
    override val effect: SharedFlow<ForgotPasswordContract.Effect> = effectFlow.asSharedFlow()

    /**
     * Each branch launches its own coroutine, so this returns at once.
     */
    override fun event(event: ForgotPasswordContract.Event) {
        when (event) {
            ForgotPasswordContract.Event.OnBack -> navigateBack()
            ForgotPasswordContract.Event.CheckEmail -> checkEMail()
            ForgotPasswordContract.Event.ChangePassword -> changePassword()
            is ForgotPasswordContract.Event.OnValueChange -> onValueChange(event.field, event.value)
        }
    }

    /**
     * Only rejects an empty email, emitting an Email field error; the caller must clear the
     * loading flag itself.
     */
    private suspend fun checkEmail(): Boolean {
        if (state.value.email.isEmpty()) {
            effectFlow.emit(
                ForgotPasswordContract.Effect.FieldError(
                    ForgotPasswordFields.Email,
                    R.string.forgotten_password_error_email
                )
            )
            return false
        }
        return true
    }

    /**
     * Loading is set before validation and cleared on every path: success, failure, or the
     * empty-email else branch.
     */
    private fun checkEMail() = viewModelScope.launch {
        mutableState.update { it.copy(loadingState = true) }

        if (checkEmail()) {
            // The email is read from state when the request starts; every result the flow emits is
            // handled in turn.
            authRepo.checkEMail(state.value.email).collect { result ->
                result
                    .onSuccess {
                        mutableState.update {
                            it.copy(
                                step = ForgotPasswordSteps.SetNewPassword,
                                loadingState = false
                            )
                        }
                    }
                // A failure clears loading and leaves the step unchanged so the user can retry,
                // reporting both a string and a resource message.
                result.exceptionOrNull()?.let {
                    mutableState.update {
                        it.copy(loadingState = false)
                    }
                    val errorMessageRes = it.toAlertResMessage()
                    val errorMessage = it.toAlertStrMessage()
                    effectFlow.emit(
                        ForgotPasswordContract.Effect.MessageError(
                            errorMessage,
                            errorMessageRes
                        )
                    )
                }
            }
        } else mutableState.update { it.copy(loadingState = false) }
    }

    /**
     * Checks every field without stopping at the first failure, so one call can emit several
     * FieldError effects; e.g. a valid password with a differing confirmation yields only the
     * ConfirmPassword error and returns false.
     */
    private suspend fun checkFields(): Boolean {
        var allFieldsAreCorrect = true

        ForgotPasswordFields.entries.forEach {
            when (it) {
                ForgotPasswordFields.Password -> {
                    val isPasswordOk = state.value.password.isValidPassword()

                    if (!isPasswordOk) {
                        allFieldsAreCorrect = false

                        effectFlow.emit(
                            ForgotPasswordContract.Effect.FieldError(
                                it,
                                R.string.forgotten_password_error_password
                            )
                        )
                    }
                }

                ForgotPasswordFields.ConfirmPassword -> {
                    // The confirmation must pass the same validity test and also match the
                    // password exactly.
                    val isConfirmPasswordOk = state.value.confirmPassword.isValidPassword()
                            && state.value.confirmPassword == state.value.password

                    if (!isConfirmPasswordOk) {
                        allFieldsAreCorrect = false

                        effectFlow.emit(
                            ForgotPasswordContract.Effect.FieldError(
                                it,
                                R.string.forgotten_password_error_confirm_password
                            )
                        )
                    }
                }

                else -> {} // EMAIL field doesn't need to be checked
            }
        }

        return allFieldsAreCorrect
    }

    /**
     * Loading is raised only after validation passes, so invalid input shows no spinner; each
     * result clears it before success or failure is handled.
     */
    private fun changePassword() = viewModelScope.launch {
        if (checkFields()) {
            mutableState.update { it.copy(loadingState = true) }
            authRepo.forgotPassword(state.value.email, state.value.password).collect { result ->
                mutableState.update { it.copy(loadingState = false) }
                result.onSuccess {
                    // The response token goes into the OTP arguments with the email and
                    // FORGOT_PASSWORD type so the OTP screen can finish this flow.
                    val args = OtpArgs(it.token, state.value.email, OtpType.FORGOT_PASSWORD)
                    effectFlow.emit(ForgotPasswordContract.Effect.NavigateTo(ForgotPasswordContract.Destination.Otp(args)))
                }.onFailure {
                    effectFlow.emit(ForgotPasswordContract.Effect.MessageError(it.toAlertStrMessage(), it.toAlertResMessage()))
                }
            }
        }
    }

    private fun navigateBack() = viewModelScope.launch {
        effectFlow.emit(
            ForgotPasswordContract.Effect.NavigateTo(ForgotPasswordContract.Destination.Back)
        )
    }

    private fun onValueChange(field: ForgotPasswordFields, value: String) =
        viewModelScope.launch {
            // update applies the copy atomically, so quick edits to different fields do not
            // overwrite each other.
            mutableState.update { state ->
                val newState = when (field) {
                    ForgotPasswordFields.Email -> state.copy(email = value)
                    ForgotPasswordFields.Password -> state.copy(password = value)
                    ForgotPasswordFields.ConfirmPassword -> state.copy(confirmPassword = value)
                }

                newState
            }
        }
}
