/*
 * Maps each OTP purpose to its service string, which is read through the service property.
 */
package it.galvotec.havanaecom.model.dto.auth

enum class OtpType(val service: String) {
    FORGOT_PASSWORD("password"),
    REGISTRATION("registrazione"),
    DELETE_ACCOUNT("delete-account")
}
