/*
 * Describes the app's settings as a kotlinx.serialization model, mapping snake_case JSON keys onto
 * typed fields that include nested API and UI sections. buildPrivacyUrl combines baseURL, a
 * language segment and privacyURL into one address. The companion's default instance gives a
 * placeholder configuration to use before any real one is decoded.
 */
package it.galvotec.havanaecom.model.system.config

import it.galvotec.havanaecom.model.system.config.api.ApiConfig
import it.galvotec.havanaecom.model.system.config.api.AuthApiConfig
import it.galvotec.havanaecom.model.system.config.api.CheckEmailApiConfig
import it.galvotec.havanaecom.model.system.config.api.DeleteAccountApiConfig
import it.galvotec.havanaecom.model.system.config.api.EditPasswordApiConfig
import it.galvotec.havanaecom.model.system.config.api.ForgotPasswordApiConfig
import it.galvotec.havanaecom.model.system.config.api.LoginApiConfig
import it.galvotec.havanaecom.model.system.config.api.LogoutApiConfig
import it.galvotec.havanaecom.model.system.config.api.MapsApiConfig
import it.galvotec.havanaecom.model.system.config.api.OtpApiConfig
import it.galvotec.havanaecom.model.system.config.api.PushNotificationApiConfig
import it.galvotec.havanaecom.model.system.config.api.ReSendOtpApiConfig
import it.galvotec.havanaecom.model.system.config.api.RegistrationApiConfig
import it.galvotec.havanaecom.model.system.config.api.UploadImageApiConfig
import it.galvotec.havanaecom.model.system.config.ui.AuthUIConfig
import it.galvotec.havanaecom.model.system.config.ui.UIConfig

import java.util.Locale

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The deviceType default of "android" applies only when "device_type" is absent from decoded JSON.
 * Every other field except ui's inner defaults must be present in the input.
 */
@Serializable
data class AppConfig(
    @SerialName("offline")
    val isOffline: Boolean,
    @SerialName("device_type")
    val deviceType: String = "android",
    @SerialName("domain")
    val domain: String,
    @SerialName("base_url")
    val baseURL: String,
    @SerialName("privacy_url")
    val privacyURL: String,
    @SerialName("javascript_interface_name")
    val javascriptInterfaceName: String,
    @SerialName("session_id_key")
    val sessionIDKey: String,
    @SerialName("dashboard_url")
    val dashboardURL: String,
    @SerialName("api")
    val api: ApiConfig,
    @SerialName("ui")
    val ui: UIConfig,
) {

    /**
     * Returns baseURL, the language segment and privacyURL joined with nothing else added. For
     * example, baseURL "base" and privacyURL "privacy" under an Italian locale give
     * "base/it/privacy".
     */
    fun buildPrivacyUrl(): String {
        // The check compares the whole default locale with it_IT. A device set to plain Italian or
        // Swiss Italian does not match it, so it gets "/en/".
        val locale = if (Locale.getDefault() == Locale.ITALY) "/it/" else "/en/"
        return "$baseURL$locale$privacyURL"
    }

    companion object {

        /**
         * The default is marked offline and sets deviceType explicitly to "", overriding
         * "android". The nested configs take positional arguments, so their order must follow each
         * constructor's declaration.
         */
        val default = AppConfig(
            isOffline = true,
            deviceType = "",
            domain = "",
            baseURL = "",
            privacyURL = "",
            javascriptInterfaceName = "",
            sessionIDKey = "",
            dashboardURL = "",
            api = ApiConfig(
                PushNotificationApiConfig("", "", "", "", ""),
                UploadImageApiConfig("", "", "", ""),
                MapsApiConfig("", ""),
                AuthApiConfig(
                    LoginApiConfig("", "", "", "", "", "", ""),
                    DeleteAccountApiConfig("", "", ""),
                    RegistrationApiConfig(
                        "", "", "", "", "",
                        "", "", "", "", ""
                    ),
                    OtpApiConfig("", "", "", "", ""),
                    LogoutApiConfig("", "", "", "", ""),
                    ReSendOtpApiConfig("", "", "", ""),
                    ForgotPasswordApiConfig("", "", "", ""),
                    CheckEmailApiConfig("", "", ""),
                    EditPasswordApiConfig("", "", "", "")
                )
            ),
            ui = UIConfig(
                AuthUIConfig()
            )
        )

    }
}
