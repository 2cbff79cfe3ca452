/*
 * Wraps each authentication endpoint in a cold Flow that, when collected, makes one HTTP call
 * through the injected HttpClient and emits a single Result. Every call gets the same
 * SharedPreferences, and login and logout also write its session id entry: login stores the id and
 * logout clears it. Logout also clears local files through FileManager. A server reply with
 * success set to false, or with success but no data where data is expected, becomes a failure. Any
 * thrown exception is printed, recorded in Crashlytics and emitted as a failure, so collectors
 * receive a Result instead of an exception from upstream.
 */
package it.galvotec.havanaecom.data.repository

import android.content.SharedPreferences
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import io.ktor.client.HttpClient
import it.galvotec.havanaecom.model.dto.auth.DeleteAccountDTO
import it.galvotec.havanaecom.model.dto.auth.ForgottenPasswordDTO
import it.galvotec.havanaecom.model.dto.auth.OtpType
import it.galvotec.havanaecom.model.dto.auth.RegistrationDTO
import it.galvotec.havanaecom.model.errors.AndroidLocalizedException
import it.galvotec.havanaecom.model.sp.notificationToken
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.AppConfig
import it.galvotec.havanaecom.network.R
import it.galvotec.havanaecom.network.service.auth.checkEMail
import it.galvotec.havanaecom.network.service.auth.deleteAccount
import it.galvotec.havanaecom.network.service.auth.editPassword
import it.galvotec.havanaecom.network.service.auth.forgotPassword
import it.galvotec.havanaecom.network.service.auth.login
import it.galvotec.havanaecom.network.service.auth.logout
import it.galvotec.havanaecom.network.service.auth.otp as otpRequest
import it.galvotec.havanaecom.network.service.auth.registration
import it.galvotec.havanaecom.network.service.auth.resendOtp
import it.galvotec.havanaecom.persistence.file.FileManager
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Keeps no mutable state of its own; everything that outlives a call lives in sp or in
 * fileManager, and all four collaborators come from the injector.
 */
class AuthRepositoryImpl @Inject constructor(
    private val client: HttpClient,
    private val sp: SharedPreferences,
    private val appConfig: AppConfig,
    private val fileManager: FileManager
) : AuthRepository {

    /**
     * Yields the response's data payload on success. Nothing runs until the Flow is collected, and
     * each new collection sends a new request.
     */
    override fun forgotPassword(
        email: String,
        password: String
    ): Flow<Result<ForgottenPasswordDTO.Data>> = flow {
        // Because flowOn follows catch, this request, the branching below and the catch handler
        // all run on Dispatchers.IO, while the collector keeps its own context.
        val dto = client.forgotPassword(
            config = appConfig.api.auth.forgotPassword,
            baseURL = appConfig.baseURL,
            sp = sp,
            email = email,
            password = password
        )
        // A failure message comes from the server when it sends one, for example success=false
        // with a message yields Throwable(message); with no message it falls back to the generic
        // localized network error.
        if (!dto.success) {
            if (dto.message != null)
                emit(Result.failure(Throwable(dto.message)))
            else
                emit(Result.failure(AndroidLocalizedException(R.string.network_general_error)))
        } else {
            // A reply with success=true but no data is still a failure, using a separate string
            // resource so it can be told apart from a plain server refusal.
            if (dto.data == null) {
                if (dto.message != null)
                    emit(Result.failure(Throwable(dto.message)))
                else
                    emit(Result.failure(AndroidLocalizedException(R.string.network_general_error_data)))
            } else {
                // Reached only when data was checked as non-null just above, so the payload itself
                // is emitted.
                emit(Result.success(dto.data!!))
            }
        }
    }.catch { e ->
        e.printStackTrace()
        // An exception (for example a network error) reaches the collector as a failed Result.
        Firebase.crashlytics.recordException(e)
        // The catch operator only sees exceptions from upstream (the request and the branching),
        // not those thrown by the collector. After this emit the Flow completes normally.
        emit(Result.failure(e))
    }.flowOn(Dispatchers.IO)

    /**
     * Only the success flag and message are read here, and any payload is ignored, so success is
     * reported as Unit.
     */
    override fun editPassword(
        newPassword: String,
        oldPassword: String
    ): Flow<Result<Unit>> = flow {
        val dto = client.editPassword(
            config = appConfig.api.auth.editPassword,
            baseURL = appConfig.baseURL,
            sp = sp,
            oldPassword = oldPassword,
            newPassword = newPassword
        )
        if (!dto.success) {
            if (dto.message != null)
                emit(Result.failure(Throwable(dto.message)))
            else
                emit(Result.failure(AndroidLocalizedException(R.string.network_general_error)))
        } else {
            emit(Result.success(Unit))
        }
    }.catch { e ->
        e.printStackTrace()
        Firebase.crashlytics.recordException(e)
        emit(Result.failure(e))
    }.flowOn(Dispatchers.IO)

    /**
     * Unlike most calls, this passes the whole appConfig instead of just baseURL. The notification
     * token is read from sp inside the Flow, so the value used is the one stored when collection
     * starts, not when this method is called.
     */
    override fun registration(
        email: String,
        password: String,
        name: String,
        surname: String
    ): Flow<Result<RegistrationDTO.Data>> = flow {
        val dto = client.registration(
            config = appConfig.api.auth.registration,
            appConfig = appConfig,
            sp = sp,
            email = email,
            password = password,
            name = name,
            surname = surname,
            notificationToken = sp.notificationToken
        )
        if (!dto.success) {
            if (dto.message != null)
                emit(Result.failure(Throwable(dto.message)))
            else
                emit(Result.failure(AndroidLocalizedException(R.string.network_general_error)))
        } else {
            if (dto.data == null) {
                if (dto.message != null)
                    emit(Result.failure(Throwable(dto.message)))
                else
                    emit(Result.failure(AndroidLocalizedException(R.string.network_general_error_data)))
            } else {
                // The registration payload is passed through unchanged; nothing is written to sp
                // here, unlike login.
                emit(Result.success(dto.data!!))
            }
        }
    }.catch { e ->
        e.printStackTrace()
        Firebase.crashlytics.recordException(e)
        emit(Result.failure(e))
    }.flowOn(Dispatchers.IO)

    override fun otp(
        token: String,
        otp: String,
        service: OtpType
    ): Flow<Result<Unit>> = flow {
        // This is the imported network otp function under its alias, called with the caller's
        // token, code and OtpType.
        val dto = client.otpRequest(
            config = appConfig.api.auth.otp,
            baseURL = appConfig.baseURL,
            sp = sp,
            token = token,
            otp = otp,
            service = service
        )
        if (!dto.success) {
            if (dto.message != null)
                emit(Result.failure(Throwable(dto.message)))
            else
                emit(Result.failure(AndroidLocalizedException(R.string.network_general_error)))
        } else {
            emit(Result.success(Unit))
        }
    }.catch { e ->
        e.printStackTrace()
        Firebase.crashlytics.recordException(e)
        emit(Result.failure(e))
    }.flowOn(Dispatchers.IO)

    /**
     * Login is the only call here that changes sp on success; a refused login leaves any stored
     * session id untouched.
     */
    override fun login(
        email: String,
        password: String
    ): Flow<Result<Unit>> = flow {
        val dto = client.login(
            config = appConfig.api.auth.login,
            appConfig = appConfig,
            sp = sp,
            notificationToken = sp.notificationToken,
            email = email,
            password = password
        )
        if (!dto.success) {
            if (dto.message != null)
                emit(Result.failure(Throwable(dto.message)))
            else
                emit(Result.failure(AndroidLocalizedException(R.string.network_general_error)))
        } else {
            // The session id is saved before success is emitted, so when the collector sees
            // success the id is already stored. A later login overwrites it.
            sp.sessionID = dto.sessionID
            emit(Result.success(Unit))
        }
    }.catch { e ->
        e.printStackTrace()
        Firebase.crashlytics.recordException(e)
        emit(Result.failure(e))
    }.flowOn(Dispatchers.IO)

    /**
     * Failure leaves both the stored session id and the local files as they were.
     */
    override fun logout(): Flow<Result<Unit>> = flow {
        val dto = client.logout(
            config = appConfig.api.auth.logout,
            baseURL = appConfig.baseURL,
            sp = sp
        )
        if (!dto.success) {
            if (dto.message != null)
                emit(Result.failure(Throwable(dto.message)))
            else
                emit(Result.failure(AndroidLocalizedException(R.string.network_general_error)))
        } else {
            // Local files and the session id are cleared only after the server confirms the
            // logout. A failed logout keeps them.
            fileManager.clearOnLogout()
            // If clearOnLogout throws, this line is skipped, the session id stays set and catch
            // emits a failure even though the server accepted the logout.
            sp.sessionID = null
            emit(Result.success(Unit))
        }
    }.catch { e ->
        e.printStackTrace()
        Firebase.crashlytics.recordException(e)
        emit(Result.failure(e))
    }.flowOn(Dispatchers.IO)

    /**
     * Follows the same three-way outcome as forgotPassword. It does not clear the session or local
     * files itself, whatever the server answers.
     */
    override fun deleteAccount(email: String): Flow<Result<DeleteAccountDTO.Data>> = flow {
        val dto = client.deleteAccount(
            config = appConfig.api.auth.deleteAccount,
            baseURL = appConfig.baseURL,
            sp = sp,
            email = email
        )
        if (!dto.success) {
            if (dto.message != null)
                emit(Result.failure(Throwable(dto.message)))
            else
                emit(Result.failure(AndroidLocalizedException(R.string.network_general_error)))
        } else {
            if (dto.data == null) {
                if (dto.message != null)
                    emit(Result.failure(Throwable(dto.message)))
                else
                    emit(Result.failure(AndroidLocalizedException(R.string.network_general_error_data)))
            } else {
                emit(Result.success(dto.data!!))
            }
        }
    }.catch { e ->
        e.printStackTrace()
        Firebase.crashlytics.recordException(e)
        emit(Result.failure(e))
    }.flowOn(Dispatchers.IO)

    /**
     * Uses the reSendOtp entry of the auth config. Only the token and service are sent, not a
     * code.
     */
    override fun resendOtp(
        token: String,
        service: OtpType
    ): Flow<Result<Unit>> = flow {
        val dto = client.resendOtp(
            config = appConfig.api.auth.reSendOtp,
            baseURL = appConfig.baseURL,
            sp = sp,
            token = token,
            service = service
        )
        if (!dto.success) {
            if (dto.message != null)
                emit(Result.failure(Throwable(dto.message)))
            else
                emit(Result.failure(AndroidLocalizedException(R.string.network_general_error)))
        } else {
            emit(Result.success(Unit))
        }
    }.catch { e ->
        e.printStackTrace()
        Firebase.crashlytics.recordException(e)
        emit(Result.failure(e))
    }.flowOn(Dispatchers.IO)

    /**
     * Success here means only that the server set the success flag; no data from the reply reaches
     * the caller.
     */
    override fun checkEMail(
        email: String
    ): Flow<Result<Unit>> = flow {
        val dto = client.checkEMail(
            config = appConfig.api.auth.checkEmail,
            baseURL = appConfig.baseURL,
            sp = sp,
            email = email
        )
        if (!dto.success) {
            if (dto.message != null)
                emit(Result.failure(Throwable(dto.message)))
            else
                emit(Result.failure(AndroidLocalizedException(R.string.network_general_error)))
        } else {
            emit(Result.success(Unit))
        }
    }.catch { e ->
        e.printStackTrace()
        Firebase.crashlytics.recordException(e)
        // As in every other call, the exception itself becomes the failure value, so its own
        // message is what the collector sees.
        emit(Result.failure(e))
    }.flowOn(Dispatchers.IO)

}
