/*
 * Turns a submitted email and password into a sequence of one-shot UI effects. event routes Submit
 * to login, which launches a coroutine in viewModelScope. That coroutine validates both fields,
 * shows loading and then collects the repository's login flow. For each result it hides loading
 * and then either reports the error as a MessageError or navigates to Dashboard. The state object
 * never changes, so all feedback reaches the screen through the shared effect flow.
 */
package it.galvotec.havanaecom.auth.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.data.repository.AuthRepository
import it.galvotec.havanaecom.model.errors.toAlertResMessage
import it.galvotec.havanaecom.model.errors.toAlertStrMessage
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel(), LoginContract {

    private val mutableState = MutableStateFlow<LoginContract.State>(LoginContract.State)

    override val state: StateFlow<LoginContract.State> = mutableState.asStateFlow()

    /**
     * With no replay or buffer, an effect emitted while nothing is collecting is dropped, and emit
     * suspends until the active collectors take it.
     */
    private val effectFlow = MutableSharedFlow<LoginContract.Effect>()
    override val effect: SharedFlow<LoginContract.Effect> = effectFlow.asSharedFlow()

    override fun event(event: LoginContract.Event) {
        when (event) {
            is LoginContract.Event.Submit -> login(event.email, event.password)
            else -> Unit
        }
    }

    /**
     * Email is checked first, so when both fields are empty only the email error is sent. Blank
     * strings such as a single space count as filled in.
     */
    private suspend fun checkFields(email: String, password: String): Boolean {
        if (email.isEmpty()) {
            effectFlow.emit(LoginContract.Effect.MessageError(strMessage = null, resMessage = R.string.login_error_email))
            return false
        } else if (password.isEmpty()) {
            effectFlow.emit(LoginContract.Effect.MessageError(strMessage = null, resMessage = R.string.login_error_password))
            return false
        }
        return true
    }

    private fun login(email: String, password: String): Job =
        viewModelScope.launch {
            // A failed check has already emitted its error, so the coroutine ends here without
            // ever showing loading.
            if (!checkFields(email, password)) return@launch
            effectFlow.emit(LoginContract.Effect.ShowLoading)
            // Each result the flow emits is handled separately, so a flow that emits twice
            // produces two HideLoading effects, each followed by its own error or navigation.
            authRepository.login(email, password)
                .collect {
                    val error = it.exceptionOrNull()
                    if (error != null) {
                        effectFlow.emit(LoginContract.Effect.HideLoading)
                        effectFlow.emit(
                            LoginContract.Effect.MessageError(
                                resMessage = error.toAlertResMessage(),
                                strMessage = error.toAlertStrMessage()
                            )
                        )
                        // This leaves only the handling of the current result, so the navigation
                        // below is skipped and collection moves on to the next emission.
                        return@collect
                    }
                    effectFlow.emit(LoginContract.Effect.HideLoading)
                    effectFlow.emit(
                        LoginContract.Effect.NavigateTo(
                            LoginNavigationDestination.Dashboard
                        )
                    )
                }
        }

}
