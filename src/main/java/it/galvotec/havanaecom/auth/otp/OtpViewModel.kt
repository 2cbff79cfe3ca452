/*
 * Runs the one-time-code screen. The UI sends events to event(), which updates a StateFlow holding
 * the typed code and two alert slots, and sends one-off effects (loading, errors, timer reset,
 * navigation) on a SharedFlow. Init must come first, because it copies the token, email and flow
 * kind from the saved navigation arguments. Until then, submit and resend use an empty token and
 * REGISTRATION. The flow kind picks both the success message after submit and the back
 * destination.
 */
package it.galvotec.havanaecom.auth.otp

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.data.repository.AuthRepository
import it.galvotec.havanaecom.model.dto.auth.OtpType
import it.galvotec.havanaecom.model.errors.toAlertResMessage
import it.galvotec.havanaecom.model.errors.toAlertStrMessage
import it.galvotec.havanaecom.model.navgation.OtpArgs
import it.galvotec.havanaecom.navigation.OTP_ARGS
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
class OtpViewModel @Inject constructor(
    private val stateHandle: SavedStateHandle,
    private val authRepo: AuthRepository,
) : ViewModel(), OtpContract {

    /**
     * Set only by initModel; token and from go into every repository call.
     */
    private var token: String = ""
    private var email: String = ""
    private var from = OtpType.REGISTRATION;

    private val mutableState = MutableStateFlow(OtpContract.State())
    override val state: StateFlow<OtpContract.State> = mutableState.asStateFlow()

    /**
     * Has no replay, so an effect emitted while nothing collects is lost rather than delivered
     * later.
     */
    private val effectFlow = MutableSharedFlow<OtpContract.Effect>()
    override val effect: SharedFlow<OtpContract.Effect> = effectFlow.asSharedFlow()

    override fun event(event: OtpContract.Event) {
        when (event) {
            OtpContract.Event.OnBack -> onBack()
            is OtpContract.Event.OnCodeEdit -> onChangeValue(event.code)
            is OtpContract.Event.ResendOtp -> resendOtp()
            is OtpContract.Event.Submit -> submit()
            OtpContract.Event.Init -> initModel()
            OtpContract.Event.ClearResendAlert -> clearResendMessage()
        }
    }

    /**
     * Sent by the UI once the resend alert has been shown, so it does not appear again.
     */
    private fun clearResendMessage() {
        mutableState.update { currentState ->
            currentState.copy(
                resendAlertState = null
            )
        }
    }

    /**
     * Only checks that the code is not empty; any non-empty text passes. On failure it emits the
     * error effect itself, so the caller only has to hide loading.
     */
    private suspend fun checkFields(): Boolean {
        if (state.value.code.isEmpty()) {
            effectFlow.emit(OtpContract.Effect.MessageError(null, R.string.otp_done_error_code))
            return false
        }

        return true
    }

    /**
     * ShowLoading is emitted first, so every branch below must end with HideLoading, including the
     * failed field check.
     */
    private fun submit() = viewModelScope.launch {
        effectFlow.emit(OtpContract.Effect.ShowLoading)
        if (checkFields()) {
            // Every result the flow emits is handled, so each success shows the "done" alert and
            // each failure shows an error.
            authRepo.otp(token, mutableState.value.code, from).collect { result ->
                result.onSuccess {
                    // No navigation here: the "done" alert shows, and its button leads on to Login.
                    effectFlow.emit(OtpContract.Effect.HideLoading)
                    // Sets endAlertState instead of sending an effect, so the alert lives in state
                    // and survives recomposition.
                    mutableState.update { current ->
                        current.copy(
                            endAlertState = when (from) {
                                // The when covers every OtpType, so a new type needs a branch here
                                // and in onBack.
                                OtpType.FORGOT_PASSWORD -> R.string.otp_forgot_password_done
                                OtpType.REGISTRATION -> R.string.otp_registration_done
                                OtpType.DELETE_ACCOUNT -> R.string.otp_delete_account_done
                            }
                        )
                    }
                }.onFailure {
                    effectFlow.emit(OtpContract.Effect.HideLoading)
                    effectFlow.emit(
                        OtpContract.Effect.MessageError(
                            it.toAlertStrMessage(),
                            it.toAlertResMessage()
                        )
                    )
                }
            }
        } else effectFlow.emit(OtpContract.Effect.HideLoading)
    }

    private fun resendOtp() = viewModelScope.launch {
        // Each emitted result is handled on its own, so one call that emits twice shows two
        // alerts.
        authRepo.resendOtp(token, from).collect { result ->
            result.onSuccess {
                // A successful resend clears the typed code, so an old code cannot be submitted
                // against the new one.
                mutableState.update { current ->
                    current.copy(
                        code = "",
                        resendAlertState = R.string.otp_re_send_alert_message,
                    )
                }
                effectFlow.emit(OtpContract.Effect.HideLoading)
                // ResetTimer comes after HideLoading, so the countdown restarts only once the new
                // code is sent.
                effectFlow.emit(OtpContract.Effect.ResetTimer)
            }.onFailure {
                effectFlow.emit(OtpContract.Effect.HideLoading)
                effectFlow.emit(
                    OtpContract.Effect.MessageError(
                        it.toAlertStrMessage(),
                        it.toAlertResMessage()
                    )
                )
            }
        }
    }

    /**
     * Stores the value as given, with no trimming or length limit; checkFields only rejects an
     * empty code.
     */
    private fun onChangeValue(value: String) = viewModelScope.launch {
        mutableState.update { currentState ->
            currentState.copy(
                code = value
            )
        }
    }

    private fun onBack() = viewModelScope.launch {
        // Leads back to the screen matching the flow kind, e.g. FORGOT_PASSWORD goes to
        // ForgotPassword.
        val destination = when (from) {
            OtpType.FORGOT_PASSWORD -> OtpContract.Destination.ForgotPassword
            OtpType.REGISTRATION -> OtpContract.Destination.Registration
            OtpType.DELETE_ACCOUNT -> OtpContract.Destination.DeleteAccount
        }
        effectFlow.emit(OtpContract.Effect.NavigateTo(destination))
    }

    private fun initModel() = viewModelScope.launch {
        // If the arguments are missing, token, email and from keep their defaults.
        stateHandle.get<OtpArgs>(OTP_ARGS)?.let {
            token = it.token
            email = it.email
            from = it.service
        }
    }

}
