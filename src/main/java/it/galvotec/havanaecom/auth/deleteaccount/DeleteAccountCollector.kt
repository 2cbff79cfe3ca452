/*
 * Turns each result of the delete-account request into screen effects on the owning view model. On
 * success it hides the loading indicator and navigates to the OTP step, passing the returned token
 * and the email currently held in state. On failure it hides loading and reports the error as both
 * a string and a resource message.
 */
package it.galvotec.havanaecom.auth.deleteaccount

import it.galvotec.havanaecom.model.dto.auth.DeleteAccountDTO
import it.galvotec.havanaecom.model.dto.auth.OtpType
import it.galvotec.havanaecom.model.errors.toAlertResMessage
import it.galvotec.havanaecom.model.errors.toAlertStrMessage
import it.galvotec.havanaecom.model.navgation.OtpArgs

import kotlinx.coroutines.flow.FlowCollector

internal class DeleteAccountCollector(private val model: DeleteAccountViewModel) :
    FlowCollector<Result<DeleteAccountDTO.Data>> {
    override suspend fun emit(value: Result<DeleteAccountDTO.Data>) {
        value.onSuccess {
            model.apply {
                effectFlow.emit(DeleteAccountContract.Effect.HideLoading)
                val args = OtpArgs(
                    token = it.token,
                    email = mutableState.value.email,
                    service = OtpType.DELETE_ACCOUNT
                )
                effectFlow.emit(
                    DeleteAccountContract.Effect.NavigateTo(
                        DeleteAccountContract.Destination.Otp(
                            args
                        )
                    )
                )
            }
        }

        // HideLoading is emitted before the error message, just as on the success path, so the
        // indicator is cleared before the alert is shown.
        value.onFailure {
            model.apply {
                effectFlow.emit(DeleteAccountContract.Effect.HideLoading)
                val resMessage = it.toAlertResMessage()
                val strMessage = it.toAlertStrMessage()
                effectFlow.emit(DeleteAccountContract.Effect.MessageError(strMessage, resMessage))
            }
        }
    }
}
