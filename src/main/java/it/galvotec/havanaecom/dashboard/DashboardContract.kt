/*
 * Defines the dashboard screen's contract as a UnidirectionalViewModel typed by its three nested
 * classes: Event values go in, one immutable State is read, and Effect values carry one-off
 * actions such as navigation, WebView reloads or running JavaScript. Effect, Event and
 * ModalContent are sealed and NavDestination is an enum, so a when over any of them can be
 * exhaustive.
 */
package it.galvotec.havanaecom.dashboard

import it.galvotec.havanaecom.camera.qrcode.data.BarcodeData
import it.galvotec.havanaecom.camera.qrcode.data.CodeScannerData
import it.galvotec.havanaecom.designsystem.viewmodel.UnidirectionalViewModel
import it.galvotec.havanaecom.model.state.DownloadFileState
import it.galvotec.havanaecom.model.ui.AlertData
import it.galvotec.havanaecom.model.ui.ConfirmData
import it.galvotec.havanaecom.model.ui.MapsData
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct
import it.galvotec.havanaecom.web.js.JSActions
import java.io.File

interface DashboardContract :
    UnidirectionalViewModel<DashboardContract.State, DashboardContract.Event, DashboardContract.Effect> {
    sealed class Effect {
        data class NavigateTo(val destination: NavDestination) : Effect()
        data class ChangeUrl(val url: String) : Effect()
        data class OpenExternalLink(val url: String) : Effect()
        data object ReloadWebView : Effect()
        data object ResetWebView : Effect()
        data class TakePhoto(val callback: String) : Effect()
        data class OpenFile(val file: File) : Effect()
        data class EvaluateJavascript(val params: List<String>) : Effect()
    }

    /**
     * Every field is a val, so a change means building a new instance, usually with copy().
     */
    data class State(
        val bottomBarStruct: BottomBarStruct? = null,
        val currentPage: BottomBarStruct.Btn? = bottomBarStruct?.buttons?.firstOrNull(),
        val bottomBarVisibility: Boolean = true,
        val modalSheetContent: ModalContent? = null,
        val alertData: AlertData? = null,
        val confirmData: ConfirmData? = null,
        val errorAlertData: AlertData? = null,
        val mapsData: MapsData? = null,
        val showIndoorNavigation: Boolean = false,
        val indoorNavigationLocation: String? = null,
        val showLoginOnDashboard: Boolean = true,
        val pageLoadingState: Boolean = false,
        val downloadFileState: DownloadFileState? = null,
    )

    sealed class Event {
        data object LoadNotificationData : Event()
        data object Init : Event()
        data object Registration : Event()
        data object ForgotPassword : Event()
        data class OnPageChange(val btn: BottomBarStruct.Btn) : Event()
        data object HideAlert : Event()
        data object ClearError : Event()
        data object HideConfirm : Event()
        data class Error(val title: Int, val message: Int) : Event()
        data class OnWebViewEvent(val action: JSActions) : Event()
        data object HideAndClearModalBottomSheet : Event()
        /**
         * This event has the same String callback field as Effect.TakePhoto, paired here with a
         * File.
         */
        data class OnTakePhoto(val file: File, val callback: String) : Event()
        data object HideAndClearMapsData : Event()
    }

    /**
     * State.modalSheetContent is one nullable field, so the state holds at most one of these at a
     * time.
     */
    sealed class ModalContent {
        data class Barcode(val payload: BarcodeData) : ModalContent()
        data class QRCode(val payload: CodeScannerData) : ModalContent()
    }

    enum class NavDestination {
        Login, Registration, DeleteAccount, EditPassword, ForgotPassword
    }
}
