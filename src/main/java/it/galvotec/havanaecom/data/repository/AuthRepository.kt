/*
 * Declares account operations, each returning a Flow of Result that callers collect for success or
 * failure. Calls whose outcome carries data (registration, password reset, account deletion) wrap
 * a DTO payload, and the rest wrap Unit. OTP verification and resend take a token and an OtpType
 * naming the service.
 */
package it.galvotec.havanaecom.data.repository

import it.galvotec.havanaecom.model.dto.auth.DeleteAccountDTO
import it.galvotec.havanaecom.model.dto.auth.ForgottenPasswordDTO
import it.galvotec.havanaecom.model.dto.auth.OtpType
import it.galvotec.havanaecom.model.dto.auth.RegistrationDTO
import kotlinx.coroutines.flow.Flow

interface AuthRepository {

    fun checkEMail(email: String): Flow<Result<Unit>>

    fun login(email: String, password: String): Flow<Result<Unit>>

    fun registration(email: String, password: String, name: String, surname: String): Flow<Result<RegistrationDTO.Data>>

    fun otp(token: String, otp: String, service: OtpType): Flow<Result<Unit>>

    fun resendOtp(token: String, service: OtpType): Flow<Result<Unit>>

    fun forgotPassword(email: String, password: String): Flow<Result<ForgottenPasswordDTO.Data>>

    fun logout(): Flow<Result<Unit>>

    fun deleteAccount(email: String): Flow<Result<DeleteAccountDTO.Data>>

    fun editPassword(newPassword: String, oldPassword: String): Flow<Result<Unit>>

}
