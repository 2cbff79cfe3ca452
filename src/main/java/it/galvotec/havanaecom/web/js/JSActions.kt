/*
 * Defines a closed set of actions, where each variant only holds the string or boolean values it
 * needs and has no behavior of its own. Because the parent is sealed, a `when` over these values
 * can be exhaustive. Adding a variant then makes every such `when` without an else branch fail to
 * compile until it handles the new case.
 */
package it.galvotec.havanaecom.web.js

sealed class JSActions() {
    data class Version(val callback: String) : JSActions()
    data class BottomBarItems(val items: String) : JSActions()
    data class Barcode(val title: String, val prefix: String, val callback: String) : JSActions()
    /**
     * Actions without parameters are data objects: single instances with a readable toString. The
     * rest are data classes, compared by their field values.
     */
    data object Login : JSActions()
    data object Logout : JSActions()
    data object Registration : JSActions()
    data object EndSession : JSActions()
    data object DeleteAccount : JSActions()
    data object ForgotPassword : JSActions()
    data object EditPassword : JSActions()
    data class PushNotificationToken(val callback: String) : JSActions()
    data class QRCode(val prefix: String, val callbackEvent: String, val title: String) : JSActions()
    data object Reload : JSActions()
    data object LoginOnDashboard : JSActions()
    data class Maps(val callback: String) : JSActions()
    data class UpdateZip(val url: String, val callback: String) : JSActions()
    data class SetKeyValue(val key: String, val value: String, val callback: String) : JSActions()
    data class GetKeyValue(val key: String, val callback: String) : JSActions()
    data class DownloadContentForWeb(val url: String, val callback: String) : JSActions()
    data class BottomBarState(val state: Boolean) : JSActions()
    data class GetSessionID(val callback: String) : JSActions()
    data class DownloadFile(val url: String) : JSActions()
    data class LoadingState(val state: Boolean) : JSActions()
    data class TakePhoto(val callback: String) : JSActions()
    data class Position(val callback: String) : JSActions()
    data class ShowConfirm(val title: String, val text: String, val callback: String) : JSActions()
    data class ShowAlert(val title: String, val text: String) : JSActions()
    /**
     * This is the only nullable field in the hierarchy, so handlers must cope with a missing
     * externalID.
     */
    data class IndoorNavigation(val externalID: String?) : JSActions()
}
