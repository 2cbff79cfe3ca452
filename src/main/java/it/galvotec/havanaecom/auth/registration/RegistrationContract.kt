/*
 * Defines the registration screen's contract for a unidirectional view model: the screen sends
 * Event values and renders State. It handles Effect values once each for navigation, submission
 * and field or message errors.
 */
package it.galvotec.havanaecom.auth.registration

import androidx.annotation.StringRes
import it.galvotec.havanaecom.designsystem.viewmodel.UnidirectionalViewModel
import it.galvotec.havanaecom.model.navgation.OtpArgs

interface RegistrationContract : UnidirectionalViewModel<RegistrationContract.State, RegistrationContract.Event, RegistrationContract.Effect> {

	enum class FieldType { EMAIL, PASSWORD, PRIVACY, NAME, SURNAME, CONFIRM_PASSWORD }

	sealed class Event {
		/**
		 * One event covers every field: value carries the text, and privacy carries the checkbox
		 * flag, which defaults to false when omitted.
		 */
		data class OnValueChange(val type: FieldType, val value: String, val privacy: Boolean = false) : Event()
		data object Submit : Event()
	}

	sealed class Effect {
		data class NavigateTo(val destination: Destination) : Effect()
		data object OnSubmit : Effect()
		data class FieldError(val field: FieldType, @StringRes val error: Int) : Effect()
		/**
		 * Both message forms are nullable, so either a raw string or a string resource id can be
		 * supplied.
		 */
		data class MessageError(val strMessage: String? , @StringRes val resMessage: Int? ) : Effect()
	}

	sealed class Destination {
		data object Login : Destination()
		data class Otp(val arg: OtpArgs) : Destination()
		data object Back : Destination()
	}

	data class State(
		val name : String = "",
		val surname : String = "",
		val email : String = "",
		val password : String = "",
		val confirmPassword : String = "",
		val privacy : Boolean = false,
		val loadingState : Boolean =false
	)
}
