/*
 * Groups the settings for each authentication endpoint into one serializable object, so a single
 * decode fills all of them.
 */
package it.galvotec.havanaecom.model.system.config.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * None of the nine properties has a default, so decoding fails if any key is missing; the
 * multi-word ones are read under snake_case keys.
 */
@Serializable
data class AuthApiConfig(
    val login: LoginApiConfig,
    @SerialName("delete_account") val deleteAccount: DeleteAccountApiConfig,
    val registration: RegistrationApiConfig,
    val otp: OtpApiConfig,
    val logout: LogoutApiConfig,
    @SerialName("re_send_otp") val reSendOtp: ReSendOtpApiConfig,
    @SerialName("forgot_password") val forgotPassword: ForgotPasswordApiConfig,
    @SerialName("check_email") val checkEmail: CheckEmailApiConfig,
    @SerialName("edit_password") val editPassword: EditPasswordApiConfig
)
