/*
 * Runs a dashboard screen that hosts a web page. It turns UI events and JavaScript actions from
 * that page into changes of one immutable State, and into one-shot Effects for the screen to carry
 * out. Every state change is a copy inside mutableState.update, so each change rewrites only its
 * own fields. Replies to the page are EvaluateJavascript effects whose list starts with a callback
 * name followed by the result text. Longer repository calls set pageLoadingState to true and then
 * collect their flows with collector objects that are given this view model.
 */
package it.galvotec.havanaecom.dashboard

import android.content.SharedPreferences
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.galvotec.havanaecom.camera.qrcode.globalQRCodeGate
import it.galvotec.havanaecom.camera.qrcode.data.BarcodeData
import it.galvotec.havanaecom.camera.qrcode.data.CodeScannerData
import it.galvotec.havanaecom.dashboard.DashboardContract.Effect
import it.galvotec.havanaecom.dashboard.DashboardContract.Event
import it.galvotec.havanaecom.dashboard.DashboardContract.ModalContent
import it.galvotec.havanaecom.dashboard.DashboardContract.NavDestination
import it.galvotec.havanaecom.dashboard.DashboardContract.State
import it.galvotec.havanaecom.data.coroutines.WhileSubscribedOrRetained
import it.galvotec.havanaecom.data.repository.AppRepository
import it.galvotec.havanaecom.data.repository.AuthRepository
import it.galvotec.havanaecom.maps.location.LocationTracker
import it.galvotec.havanaecom.model.log.log
import it.galvotec.havanaecom.model.log.logV
import it.galvotec.havanaecom.model.sp.notificationToken
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.ui.AlertData
import it.galvotec.havanaecom.model.ui.ConfirmData
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct
import it.galvotec.havanaecom.web.js.JSActions
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * versionName is reported to the page by version(). sp supplies the stored session ID and
 * notification token through extension properties. savedStateHandle may carry a "url" entry that
 * is read once by loadNotificationData.
 */
class DashboardViewModel @Inject constructor(
    private val appRepository: AppRepository,
    private val authRepository: AuthRepository,
    private val versionName: String,
    private val sp: SharedPreferences,
    private val locationTracker: LocationTracker,
    private val savedStateHandle: SavedStateHandle
) : DashboardContract, ViewModel() {

    /**
     * This is the only writable copy of the screen state. Writes go through update, which retries
     * its copy if another write lands first, so concurrent changes to different fields are kept.
     */
    internal val mutableState: MutableStateFlow<State> = MutableStateFlow(State())
    /**
     * Read-only view for the screen, shared in viewModelScope under the WhileSubscribedOrRetained
     * policy and starting from a default State().
     */
    override val state: StateFlow<State> = mutableState.asStateFlow()
        .stateIn(
            viewModelScope, WhileSubscribedOrRetained, State()
        )

    /**
     * Uses default settings, with no replay and no buffer. An effect emitted while nothing
     * collects is dropped rather than queued, and emit suspends until every current collector has
     * received it.
     */
    internal val effectFlow: MutableSharedFlow<Effect> = MutableSharedFlow()
    override val effect: SharedFlow<Effect> = effectFlow.asSharedFlow()

    /**
     * Single entry point for screen events. Some branches change state at once, and others launch
     * a coroutine because emitting an effect can suspend.
     */
    override fun event(event: Event) {
        when (event) {
            is Event.OnPageChange -> onPageChange(event.btn)
            is Event.OnTakePhoto -> onTakePhoto(event.file, event.callback)
            is Event.OnWebViewEvent -> manageJSActions(event.action)
            Event.Init -> initData()
            Event.HideAndClearModalBottomSheet -> clearBottomSheetData()
            // Either hide event clears both the alert and the confirm dialog together.
            Event.HideAlert,
            Event.HideConfirm -> hidePopups()

            Event.HideAndClearMapsData -> hideMaps()
            is Event.Error -> onError(event.title, event.message)
            Event.ClearError -> clearError()
            Event.LoadNotificationData -> loadNotificationData()
            // This UI event navigates inside the app. The JavaScript ForgotPassword action is
            // handled differently: it opens an external link through forgetPassword().
            Event.ForgotPassword -> {
                viewModelScope.launch {
                    effectFlow.emit(Effect.NavigateTo(NavDestination.ForgotPassword))
                }
            }

            Event.Registration -> {
                viewModelScope.launch {
                    effectFlow.emit(Effect.NavigateTo(NavDestination.Registration))
                }
            }
        }
    }

    /**
     * Logs the saved-state keys first. If a "url" entry exists, the page receives ["notifica",
     * url] once; a second call finds nothing and emits nothing.
     */
    private fun loadNotificationData() = viewModelScope.launch {
        savedStateHandle.keys().log()
        // Taken out, so the page gets it once, not again on each later page load.
        val url = savedStateHandle.remove<String>("url")
        if (url != null) {
            effectFlow.emit(Effect.EvaluateJavascript(listOf("notifica", url)))
        }
    }

    /**
     * Both arguments are Int values passed to AlertData.resAlertData. The result replaces any
     * existing error alert until clearError runs.
     */
    private fun onError(title: Int, message: Int) = mutableState.update {
        it.copy(
            errorAlertData = AlertData.resAlertData(
                title, message
            )
        )
    }

    private fun clearError() = mutableState.update {
        it.copy(errorAlertData = null)
    }

    /**
     * Only hides the dashboard login when a session ID is stored. With no session,
     * showLoginOnDashboard keeps whatever value it already had.
     */
    private fun initData() = viewModelScope.launch {
        if (sp.sessionID != null) {
            mutableState.update {
                it.copy(showLoginOnDashboard = false)
            }
        }
    }

    private fun hidePopups() = mutableState.update {
        it.copy(alertData = null, confirmData = null)
    }

    private fun hideMaps() = mutableState.update {
        it.copy(mapsData = null)
    }

    /**
     * Loading is switched on before the upload flow is collected. This method never switches it
     * off itself. The page callback name goes to TakePhotoCollector together with this view model.
     */
    private fun onTakePhoto(file: File, callback: String) = viewModelScope.launch {
        mutableState.update {
            it.copy(pageLoadingState = true)
        }
        appRepository.uploadPhoto(file).collect(TakePhotoCollector(this@DashboardViewModel, callback))
    }

    /**
     * Clears the modal sheet, indoor navigation and dashboard login so overlays from the previous
     * tab do not carry over. It then tells the page which button was chosen by sending
     * ["bottombar", btn.jEvent].
     */
    private fun onPageChange(btn: BottomBarStruct.Btn) = viewModelScope.launch {
        mutableState.update {
            it.copy(
                currentPage = btn,
                modalSheetContent = null,
                showIndoorNavigation = false,
                indoorNavigationLocation = null,
                showLoginOnDashboard = false
            )
        }
        effectFlow.emit(Effect.EvaluateJavascript(listOf("bottombar", btn.jEvent)))
    }

    /**
     * Decoding runs synchronously on the caller's thread. The first decoded button becomes the
     * current page: for example, buttons [A, B] select A, and an empty list leaves currentPage
     * null. The same overlays as in onPageChange are reset.
     */
    private fun saveBottomBarStruct(jsonBottomBarStruct: String) {
        val decoded = appRepository.decodeBottomBar(jsonBottomBarStruct)
        mutableState.update {
            it.copy(
                bottomBarStruct = decoded,
                currentPage = decoded.buttons.firstOrNull(),
                modalSheetContent = null,
                showIndoorNavigation = false,
                indoorNavigationLocation = null,
                showLoginOnDashboard = false
            )
        }
    }

    private fun clearBottomSheetData() = mutableState.update {
        it.copy(modalSheetContent = null)
    }


    /**
     * The gate is raised before the sheet appears. This differs from qrcode() only in using
     * ModalContent.Barcode with BarcodeData instead of ModalContent.QRCode with CodeScannerData.
     */
    private fun loadCodeScannerData(
        title: String,
        prefix: String,
        callback: String
    ) {
        globalQRCodeGate = true
        mutableState.update {
            it.copy(
                modalSheetContent = ModalContent.Barcode(
                    BarcodeData(
                        title,
                        prefix,
                        callback
                    )
                )
            )
        }
    }

    /**
     * Every action is logged before dispatch. Branches that only change state run at once, while
     * branches that emit or call the repository launch their own coroutine.
     */
    private fun manageJSActions(jsActions: JSActions) {
        jsActions.logV("Web View action call")
        when (jsActions) {
            is JSActions.BottomBarItems -> saveBottomBarStruct(jsActions.items)
            is JSActions.BottomBarState -> bottomBarVisibility(jsActions.state)
            JSActions.DeleteAccount -> deleteAccount()
            is JSActions.DownloadFile -> downloadFile(jsActions.url)
            JSActions.EditPassword -> editPassword()
            JSActions.EndSession -> sessionEnd()
            JSActions.ForgotPassword -> forgetPassword()
            // Set only here. It is cleared by initData when a session exists, by a page change, or
            // by a new bottom bar.
            JSActions.LoginOnDashboard -> mutableState.update {
                it.copy(showLoginOnDashboard = true)
            }

            is JSActions.LoadingState -> loadingState(jsActions.state)
            JSActions.Login -> login()
            JSActions.Logout -> logout()
            is JSActions.Maps -> maps(jsActions.callback)
            is JSActions.Position -> position(jsActions.callback)
            is JSActions.PushNotificationToken -> token(jsActions.callback)
            is JSActions.QRCode -> qrcode(jsActions.title, jsActions.prefix, jsActions.callbackEvent)
            is JSActions.Barcode -> this.loadCodeScannerData(jsActions.title, jsActions.prefix, jsActions.callback)
            JSActions.Registration -> registration()
            JSActions.Reload -> reload()
            is JSActions.ShowAlert -> alert(jsActions.title, jsActions.text)
            is JSActions.ShowConfirm -> confirm(
                jsActions.title,
                jsActions.text,
                jsActions.callback
            )

            is JSActions.TakePhoto -> takePhoto(jsActions.callback)
            is JSActions.Version -> version(jsActions.callback)

            is JSActions.GetKeyValue -> getValueForWebView(jsActions.key, jsActions.callback)
            is JSActions.GetSessionID -> getSessionID(jsActions.callback)
            is JSActions.SetKeyValue -> setValueForWebView(
                jsActions.key,
                jsActions.value,
                jsActions.callback
            )

            is JSActions.UpdateZip -> updateZip(jsActions.url, jsActions.callback)
            is JSActions.DownloadContentForWeb -> downloadContentForWeb(
                jsActions.url,
                jsActions.callback
            )

            is JSActions.IndoorNavigation -> indoorNavigation(jsActions.externalID)
        }
    }

    /**
     * The location may be null; indoor navigation is still shown, with no location.
     */
    private fun indoorNavigation(location: String?) = viewModelScope.launch {
        mutableState.update {
            it.copy(
                indoorNavigationLocation = location, showIndoorNavigation = true
            )
        }
    }

    /**
     * The downloaded content is passed to the page callback unchanged as the second list item.
     */
    private fun downloadContentForWeb(url: String, callback: String) =
        viewModelScope.launch {
            val content = appRepository.downloadWebContent(url)
            effectFlow.emit(Effect.EvaluateJavascript(listOf(callback, content)))
        }

    /**
     * The page receives the toString form of the repository result.
     */
    private fun updateZip(url: String, callback: String) = viewModelScope.launch {
        val updated = appRepository.updateZip(url)
        effectFlow.emit(Effect.EvaluateJavascript(listOf(callback, updated.toString())))
    }

    /**
     * When no session ID is stored, the page receives the literal text "null".
     */
    private fun getSessionID(callback: String) = viewModelScope.launch {
        effectFlow.emit(Effect.EvaluateJavascript(listOf(callback, sp.sessionID ?: "null")))
    }

    /**
     * A null value, or an exception from the repository or from the first emit, all end with the
     * page receiving the text "null". A value that is successfully emitted returns early, so only
     * one reply is sent.
     */
    private fun getValueForWebView(key: String, callback: String) = viewModelScope.launch {
        try {
            val value = appRepository.getValueForWebView(key)
            try {
                effectFlow.emit(Effect.EvaluateJavascript(listOf(callback, value ?: "null")))
                return@launch
            } catch (_: Exception) {
            }
        } catch (_: Exception) {
        }
        effectFlow.emit(Effect.EvaluateJavascript(listOf(callback, "null")))
    }

    /**
     * Mirrors getValueForWebView. "true" is sent after a successful store, and "false" if the
     * store or the first emit throws.
     */
    private fun setValueForWebView(
        key: String,
        value: String,
        callback: String
    ) = viewModelScope.launch {
        try {
            appRepository.setValueForWebView(key, value)
            try {
                effectFlow.emit(Effect.EvaluateJavascript(listOf(callback, "true")))
                return@launch
            } catch (_: Exception) {
            }
        } catch (_: Exception) {
        }
        effectFlow.emit(Effect.EvaluateJavascript(listOf(callback, "false")))
    }

    /**
     * Loading is switched on before the maps flow is collected by MapsCollector with the page
     * callback.
     */
    private fun maps(callback: String) = viewModelScope.launch {
        mutableState.update {
            it.copy(pageLoadingState = true)
        }
        appRepository.getMaps().collect(MapsCollector(this@DashboardViewModel, callback))
    }

    /**
     * Sends the coordinates as "latitude:longitude", for example 45.1 and 9.2 become "45.1:9.2".
     * When no location is returned, an error alert is shown instead and the page callback is never
     * called.
     */
    private fun position(callback: String) = viewModelScope.launch {
        val location = locationTracker.getCurrentLocation()
        if (location != null) {
            effectFlow.emit(
                Effect.EvaluateJavascript(
                    listOf(
                        callback,
                        "${location.latitude}:${location.longitude}"
                    )
                )
            )
        } else {
            mutableState.update {
                it.copy(
                    errorAlertData = AlertData(
                        null,
                        "No permission", R.string.error_title_general, null
                    )
                )
            }
        }
    }

    /**
     * Sends the stored notification token text to the page callback.
     */
    private fun token(callback: String) = viewModelScope.launch {
        effectFlow.emit(Effect.EvaluateJavascript(listOf(callback, sp.notificationToken)))
    }


    /**
     * Only asks the screen to open the camera. The callback name travels inside the effect.
     */
    private fun takePhoto(callback: String) = viewModelScope.launch {
        effectFlow.emit(
            Effect.TakePhoto(callback)
        )
    }

    /**
     * Only clears the stored session ID; it changes no state and emits no effect.
     */
    private fun sessionEnd() = viewModelScope.launch {
        appRepository.clearSessionID()
    }

    private fun bottomBarVisibility(state: Boolean) = viewModelScope.launch {
        mutableState.update {
            it.copy(bottomBarVisibility = state)
        }
    }

    /**
     * Synchronous and internal, so code elsewhere in this module can switch the loading flag on or
     * off.
     */
    internal fun loadingState(state: Boolean) = mutableState.update {
        it.copy(pageLoadingState = state)
    }

    private fun editPassword() = viewModelScope.launch {
        effectFlow.emit(Effect.NavigateTo(NavDestination.EditPassword))
    }

    private fun deleteAccount() = viewModelScope.launch {
        effectFlow.emit(Effect.NavigateTo(NavDestination.DeleteAccount))
    }

    internal fun login() = viewModelScope.launch {
        effectFlow.emit(Effect.NavigateTo(NavDestination.Login))
    }

    /**
     * Loading is switched on before the logout flow is collected by LogoutCollector.
     */
    private fun logout() = viewModelScope.launch {
        mutableState.update {
            it.copy(pageLoadingState = true)
        }

        authRepository.logout().collect(LogoutCollector(this@DashboardViewModel))
    }

    private fun forgetPassword() = viewModelScope.launch {
        effectFlow.emit(
            Effect.OpenExternalLink("https://ciam-portal.example/login2")
        )
    }

    /**
     * Title and text come straight from the page as plain strings.
     */
    private fun alert(title: String, text: String) = mutableState.update {
        it.copy(alertData = AlertData.strAlertData(title, text))
    }

    /**
     * The yes-callback name is stored in the confirm data, so it can be sent back to the page
     * later.
     */
    private fun confirm(
        title: String,
        text: String,
        yesCallback: String
    ) = mutableState.update {
        it.copy(confirmData = ConfirmData.strConfirmData(title, text, yesCallback))
    }

    private fun qrcode(
        title: String,
        prefix: String,
        callback: String
    ) {
        // Raises the same global gate as loadCodeScannerData before showing the QR code sheet.
        globalQRCodeGate = true
        mutableState.update {
            it.copy(
                modalSheetContent = ModalContent.QRCode(
                    CodeScannerData(
                        title,
                        prefix,
                        callback
                    )
                )
            )
        }
    }

    private fun registration() = viewModelScope.launch {
        effectFlow.emit(Effect.NavigateTo(NavDestination.Registration))
    }

    private fun reload() = viewModelScope.launch {
        effectFlow.emit(Effect.ReloadWebView)
    }

    /**
     * Prefixes the platform name, so versionName 1.2 is sent as "android:1.2".
     */
    private fun version(callback: String) = viewModelScope.launch {
        effectFlow.emit(Effect.EvaluateJavascript(listOf(callback, "android:$versionName")))
    }

    /**
     * checkSession defaults to true; the JavaScript DownloadFile branch never overrides it.
     * Results are handled by DownloadFileCollector.
     */
    private fun downloadFile(url: String, checkSession: Boolean = true) = viewModelScope.launch {
        appRepository.downloadFile(url, checkSession)
            .collect(DownloadFileCollector(this@DashboardViewModel))
    }
}
