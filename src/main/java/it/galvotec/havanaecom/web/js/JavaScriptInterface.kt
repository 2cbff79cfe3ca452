/*
 * Exposes methods to the page's JavaScript through the WebView bridge, and only methods marked
 * @JavascriptInterface can be called from the page. Most methods just wrap their arguments in a
 * JSActions value and pass it to sendEvent, so the work happens wherever that function was
 * supplied. Only link, email, phone, share and apriNavigatore act directly, starting an activity
 * from context with an implicit intent. Callback names reach the JSActions values unchanged as
 * strings.
 */
package it.galvotec.havanaecom.web.js

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface

import it.galvotec.havanaecom.web.R

import java.util.Locale

/**
 * WebView runs these methods on its own background thread rather than the main thread, so
 * sendEvent and the startActivity calls below are called off the main thread.
 */
class JavaScriptInterface(val context: Context, val sendEvent: (jsAction: JSActions) -> Unit) {
    @JavascriptInterface
    fun forgotPassword() = sendEvent(JSActions.ForgotPassword)

    @JavascriptInterface
    fun maps(callback: String) = sendEvent(JSActions.Maps(callback))

    @JavascriptInterface
    fun bottombar(state: Boolean) = sendEvent(JSActions.BottomBarState(state))

    @JavascriptInterface
    fun download(url: String, extension: String) = sendEvent(JSActions.DownloadFile(url))

    @JavascriptInterface
    fun alert(title: String, text: String) = sendEvent(JSActions.ShowAlert(title, text))

    @JavascriptInterface
    fun confirm(title: String, text: String, callback: String) =
        sendEvent(JSActions.ShowConfirm(title, text, callback))

    @JavascriptInterface
    fun loading(state: Boolean) = sendEvent(JSActions.LoadingState(state))

    @JavascriptInterface
    fun reload() = sendEvent(JSActions.Reload)

    @JavascriptInterface
    fun qrcode(prefix: String, callbackEvent: String, title: String) =
        sendEvent(JSActions.QRCode(prefix, callbackEvent, title))

    @JavascriptInterface
    fun barcode(prefix: String, callbackEvent: String, title: String) =
        sendEvent(JSActions.Barcode(title, prefix, callbackEvent))

    @JavascriptInterface
    fun link(url: String) =
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    @JavascriptInterface
    fun logout() = sendEvent(JSActions.Logout)

    @JavascriptInterface
    fun email(email: String, subject: String?) {
        val context = context
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // mailto: with no address makes the intent match only apps that handle email. The
            // recipient goes in EXTRA_EMAIL as a one-element array because that extra is read as
            // String[].
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        // This chooser has an empty title, unlike the one in share.
        context.startActivity(Intent.createChooser(intent, ""))
    }

    @JavascriptInterface
    fun phone(number: String) {
        val context = context
        val intent = Intent(Intent.ACTION_DIAL).apply {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is needed.
            data = Uri.parse("tel:$number")
        }
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun share(url: String) {
        val context = context
        val intent = Intent(Intent.ACTION_SEND).apply {
            // Any app that accepts plain text can receive the url. The chooser is titled with the
            // share_title string resource.
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        context.startActivity(Intent.createChooser(intent, this.context.getString(R.string.share_title)))
    }

    @JavascriptInterface
    fun login() = sendEvent(JSActions.Login)

    @JavascriptInterface
    fun loginOnDashboard() = sendEvent(JSActions.LoginOnDashboard)

    @JavascriptInterface
    fun registrazione() = sendEvent(JSActions.Registration)

    @JavascriptInterface
    fun versione(callback: String) = sendEvent(JSActions.Version(callback))

    @JavascriptInterface
    fun token(callback: String) = sendEvent(JSActions.PushNotificationToken(callback))

    @JavascriptInterface
    fun foto(callback: String) = sendEvent(JSActions.TakePhoto(callback))

    @JavascriptInterface
    fun posizione(callback: String) = sendEvent(JSActions.Position(callback))

    @JavascriptInterface
    fun apriNavigatore(lan: Double, lng: Double) {
        // Locale.ENGLISH forces a dot as the decimal separator, and %f prints six decimals: lan
        // 45.5 and lng 9.25 give google.navigation:q=45.500000,9.250000.
        val gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "google.navigation:q=%f,%f", lan, lng))
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        context.startActivity(mapIntent)
    }

    @JavascriptInterface
    fun deleteAccount() = sendEvent(JSActions.DeleteAccount)

    @JavascriptInterface
    fun editPassword() = sendEvent(JSActions.EditPassword)

    @JavascriptInterface
    fun sessioneScaduta() = sendEvent(JSActions.EndSession)

    @JavascriptInterface
    fun bottombarItems(items: String) = sendEvent(JSActions.BottomBarItems(items))

    @JavascriptInterface
    fun getSessionID(callback: String) = sendEvent(JSActions.GetSessionID(callback))

    @JavascriptInterface
    fun saveValue(key: String, value: String, callback: String) =
        sendEvent(JSActions.SetKeyValue(key, value, callback))

    @JavascriptInterface
    fun getValue(key: String, callback: String) =
        sendEvent(JSActions.GetKeyValue(key, callback))

    @JavascriptInterface
    fun updateZip(url: String, callback: String) =
        sendEvent(JSActions.UpdateZip(url, callback))

    @JavascriptInterface
    fun downloadForWeb(url: String, callback: String) =
        sendEvent(JSActions.DownloadContentForWeb(url, callback))

    @JavascriptInterface
    fun indoorNavigation(externalID: String? = null) {
        // Empty or whitespace-only ids count as absent: "" and "  " both send
        // IndoorNavigation(null), while "A1" is sent as is.
        val externalIDFinal = if (externalID.isNullOrBlank()) null else externalID
        sendEvent(JSActions.IndoorNavigation(externalIDFinal))
    }
}
