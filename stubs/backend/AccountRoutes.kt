/*
 * Stand-in for the account part of the app's backend (api.auth.* of app_config.json): it keeps
 * accounts, sessions and one-time codes in memory. Registration, account deletion and password
 * reset send a code "by mail", that is, written to the server's log as "mail to <email>: code
 * NNNNN"; the otp path confirms it. Paths, field names and the session header's name all come
 * from the config; answers take the shapes of the app's auth DTOs.
 */
package backend

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AccountRoutes(private val backend: Backend) {

    private class Account(val name: String, val surname: String, val email: String, var password: String) {
        /** Set once the registration code is confirmed; only confirmed accounts log in. */
        var confirmed = false
    }

    /** A code sent for [service], waiting to be confirmed; [password] is the new one of a reset. */
    private class Pending(val service: String, val email: String, var code: String, val password: String? = null)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val pending = ConcurrentHashMap<String, Pending>()
    private val random = SecureRandom()

    init {
        route("registration") { cfg, req ->
            val email = req.field(backend.name(cfg, "email"))
            val password = req.field(backend.name(cfg, "password"))
            val name = req.field(backend.name(cfg, "name"))
            val surname = req.field(backend.name(cfg, "surname"))
            when {
                req.field(backend.name(cfg, "privacy")) != "1" -> fail("The privacy policy must be accepted")
                email.isBlank() || password.isBlank() || name.isBlank() || surname.isBlank() ->
                    fail("Name, surname, email and password are required")
                accounts[email]?.confirmed == true -> fail("An account with this email already exists")
                else -> {
                    accounts[email] = Account(name, surname, email, password)
                    val token = sendCode(REGISTRATION, email)
                    Response.result(true, "Code sent to $email", data("token" to token, "external_registration_success" to false))
                }
            }
        }
        route("otp") { cfg, req ->
            val token = req.field(backend.name(cfg, "token"))
            val waiting = pending[token]
            when {
                waiting == null || waiting.service != req.field(backend.name(cfg, "service")) ->
                    fail("No code is waiting for this request")
                waiting.code != req.field(backend.name(cfg, "code")) -> fail("Wrong code")
                else -> {
                    pending.remove(token)
                    when (waiting.service) {
                        REGISTRATION -> accounts[waiting.email]?.confirmed = true
                        PASSWORD -> accounts[waiting.email]?.password = waiting.password!!
                        DELETE_ACCOUNT -> {
                            accounts.remove(waiting.email)
                            sessions.values.removeAll { it == waiting.email }
                        }
                    }
                    Response.result(true, "Code confirmed")
                }
            }
        }
        route("re_send_otp") { cfg, req ->
            val waiting = pending[req.field(backend.name(cfg, "token"))]
            if (waiting == null || waiting.service != req.field(backend.name(cfg, "service"))) {
                fail("No code is waiting for this request")
            } else {
                waiting.code = newCode()
                mail(waiting.email, waiting.code)
                Response.result(true, "A new code was sent to ${waiting.email}")
            }
        }
        route("check_email") { cfg, req ->
            if (accounts[req.field(backend.name(cfg, "email"))]?.confirmed == true) Response.result(true)
            else fail("No account with this email")
        }
        route("forgot_password") { cfg, req ->
            val email = req.field(backend.name(cfg, "email"))
            val password = req.field(backend.name(cfg, "password"))
            when {
                accounts[email]?.confirmed != true -> fail("No account with this email")
                password.isBlank() -> fail("The new password is required")
                else -> Response.result(true, "Code sent to $email", data("token" to sendCode(PASSWORD, email, password)))
            }
        }
        route("login") { cfg, req ->
            val account = accounts[req.field(backend.name(cfg, "email"))]
            when {
                account == null -> fail("No account with this email")
                !account.confirmed -> fail("The account is not confirmed yet")
                account.password != req.field(backend.name(cfg, "password")) -> fail("Wrong password")
                else -> {
                    val session = UUID.randomUUID().toString()
                    sessions[session] = account.email
                    backend.log("session $session for ${account.email}")
                    // LoginDTO reads the session id from the top-level key "sessionid".
                    Response.json(JsonObject(mapOf(
                        "success" to JsonPrimitive(true), "message" to JsonPrimitive("Welcome ${account.name}"),
                        "data" to JsonNull, "sessionid" to JsonPrimitive(session),
                    )))
                }
            }
        }
        route("edit_password") { cfg, req ->
            val account = account(cfg, req)
            when {
                account == null -> fail("Not logged in")
                account.password != req.field(backend.name(cfg, "old_password")) -> fail("Wrong old password")
                req.field(backend.name(cfg, "new_password")).isBlank() -> fail("The new password is required")
                else -> {
                    account.password = req.field(backend.name(cfg, "new_password"))
                    Response.result(true, "Password changed")
                }
            }
        }
        route("delete_account") { cfg, req ->
            val account = account(cfg, req)
            when {
                account == null -> fail("Not logged in")
                account.email != req.field(backend.name(cfg, "email")) -> fail("This is not the email of your account")
                else -> Response.result(true, "Code sent to ${account.email}", data("token" to sendCode(DELETE_ACCOUNT, account.email)))
            }
        }
        route("logout") { cfg, req ->
            if (sessions.remove(req.headers[backend.name(cfg, "session_id").lowercase()] ?: "") == null) fail("Not logged in")
            else Response.result(true, "Logged out")
        }
    }

    /** Serves the path of config entry api.auth.[key], handing the handler that entry. */
    private fun route(key: String, handler: (JsonObject, Request) -> Response) {
        val cfg = backend.api("api.auth.$key")
        backend.route(backend.name(cfg, "url")) { handler(cfg, it) }
    }

    /** The account of the session the request carries, in the header the config names. */
    private fun account(cfg: JsonObject, req: Request): Account? =
        req.headers[backend.name(cfg, "session_id").lowercase()]?.let { sessions[it] }?.let { accounts[it] }

    private fun sendCode(service: String, email: String, password: String? = null): String {
        val token = UUID.randomUUID().toString()
        val code = newCode()
        pending[token] = Pending(service, email, code, password)
        mail(email, code)
        return token
    }

    private fun newCode() = "%05d".format(random.nextInt(100_000))

    private fun mail(email: String, code: String) = backend.log("mail to $email: code $code")

    private fun fail(message: String) = Response.result(false, message)

    private fun data(vararg pairs: Pair<String, Any>) = JsonObject(pairs.associate { (k, v) ->
        k to if (v is Boolean) JsonPrimitive(v) else JsonPrimitive(v.toString())
    })

    companion object {
        /** The services the app names its codes by (OtpType.service). */
        const val REGISTRATION = "registrazione"
        const val PASSWORD = "password"
        const val DELETE_ACCOUNT = "delete-account"
    }
}
