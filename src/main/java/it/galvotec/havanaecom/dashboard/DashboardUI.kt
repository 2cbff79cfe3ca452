/*
 * The screen joins the caller's state holder to an Android web view. State comes in as a
 * parameter, user and page actions leave as events through dispatch, and one-shot effects from the
 * shared flow are handled by a collector started from the composition. The remembered navigator
 * reaches the live web view, and the effect handler, the maps marker callback, the scanner sheets
 * and the confirm alert all share it. Photo picking keeps local state: the pending callback
 * decides whether the photo sheet is shown, and the temporary camera uri is read back when the
 * camera returns.
 */
package it.galvotec.havanaecom.dashboard

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import it.galvotec.havanaecom.auth.login.LoginNavigationDestination
import it.galvotec.havanaecom.auth.login.LoginUI
import it.galvotec.havanaecom.auth.login.LoginViewModel
import it.galvotec.havanaecom.camera.qrcode.BarcodeScannerUI
import it.galvotec.havanaecom.camera.qrcode.QRCodeScannerUI
import it.galvotec.havanaecom.designsystem.component.Alert
import it.galvotec.havanaecom.designsystem.component.BottomBar
import it.galvotec.havanaecom.designsystem.component.ConfirmAlert
import it.galvotec.havanaecom.designsystem.utils.collectInLaunchedEffect
import it.galvotec.havanaecom.designsystem.viewmodel.use
import it.galvotec.havanaecom.maps.MapsUI
import it.galvotec.havanaecom.maps.indoornavigation.IndoorNavigationUI
import it.galvotec.havanaecom.model.log.logV
import it.galvotec.havanaecom.model.sp.LocalSharedPreferences
import it.galvotec.havanaecom.model.sp.sessionID
import it.galvotec.havanaecom.model.system.config.LocalAppConfig
import it.galvotec.havanaecom.model.system.config.LocalApplicationID
import it.galvotec.havanaecom.persistence.file.createPhotoTmpFile
import it.galvotec.havanaecom.persistence.file.openFile
import it.galvotec.havanaecom.web.HavanaWebView
import it.galvotec.havanaecom.web.js.loadJEvent
import it.galvotec.havanaecom.web.utils.toWebViewUrl
import it.galvotec.havanaecom.web.view.rememberWebViewNavigator
import it.galvotec.havanaecom.web.view.rememberWebViewState
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * The web dashboard at the config's dashboard_url, opened with the session header, with the bottom
 * bar under it. Over it, as the state asks: the embedded login, the maps, the scanner sheet and the
 * alerts; the photo sheet shows for a TakePhoto effect. Effects act on the web view through its
 * navigator, or leave the screen through navigate.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardUI(
    modifier: Modifier = Modifier,
    state: DashboardContract.State,
    effect: SharedFlow<DashboardContract.Effect>,
    dispatch: (DashboardContract.Event) -> Unit,
    navigate: (DashboardContract.NavDestination) -> Unit,
) {
    val context = LocalContext.current
    val appConfig = LocalAppConfig.current
    val sp = LocalSharedPreferences.current
    val applicationID = LocalApplicationID.current
    val coroutine = rememberCoroutineScope()
    // Remembered from the first composition, so this url and the session header are fixed for the
    // screen's life. With no session id stored, the header key is still sent, with an empty value.
    val webViewState = rememberWebViewState(
        appConfig.dashboardURL.toWebViewUrl(appConfig, context),
        mapOf(appConfig.sessionIDKey to (sp.sessionID ?: ""))
    )
    val webViewNavigator = rememberWebViewNavigator()
    // Loads the dashboard again with the session id stored now.
    val loginDestinationHandler = LoginDestinationHandler(webViewNavigator, appConfig, context, sp, dispatch)
    // Skipping the partial state makes the scanner sheet open straight to full height, while the
    // photo sheet below keeps the default and may rest half open.
    val modalState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val photoSheetState = rememberModalBottomSheetState()
    // Callback of the pending photo request; the photo sheet shows while it is set.
    var photoCallback by remember { mutableStateOf<String?>(null) }
    // A plain state object rather than a delegate, so TakePhotoContent can store the uri it hands
    // the camera and the TakePicture callback can read that same holder back.
    val photoTmpUriState = remember { mutableStateOf<Uri?>(null) }
    // The taken or chosen picture is copied into a file of its own, sent with the request's
    // callback, and the sheet is closed.
    val onPhoto: (Uri) -> Unit = { uri ->
        val file = context.createPhotoTmpFile()
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        photoCallback?.let { dispatch(DashboardContract.Event.OnTakePhoto(file, it)) }
        coroutine.launch { photoSheetState.hide() }.invokeOnCompletion { photoCallback = null }
    }
    // TakePicture reports only whether a picture was saved, not where, so the uri comes from
    // photoTmpUriState. If nothing was saved or no uri was stored, nothing is dispatched and the
    // sheet stays open with its callback.
    val takePhotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = photoTmpUriState.value
        if (saved && uri != null) onPhoto(uri)
    }
    // GetContent yields null when the user backs out without choosing; the sheet then stays open
    // and the callback is kept.
    val choosePhotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onPhoto(uri)
    }

    // Each effect maps to one action. NavigateTo leaves the screen through navigate, the web
    // effects act through the shared navigator, and TakePhoto only stores the callback, so the
    // photo sheet appears on the next composition.
    effect.collectInLaunchedEffect {
        when (it) {
            is DashboardContract.Effect.NavigateTo -> navigate(it.destination)
            is DashboardContract.Effect.ChangeUrl -> webViewNavigator.loadUrl(it.url)
            is DashboardContract.Effect.OpenExternalLink ->
                try {
                    // An ACTION_VIEW intent for the parsed url. If no installed app can handle it,
                    // the exception is caught and only logged, and the screen stays as it is.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url)))
                } catch (e: ActivityNotFoundException) {
                    it.url.logV("No app can handle URL")
                }
            // Reload asks again for the page now shown. ResetWebView below instead takes the same
            // path as a login that ends on the dashboard.
            DashboardContract.Effect.ReloadWebView -> webViewNavigator.reload()
            DashboardContract.Effect.ResetWebView -> loginDestinationHandler(LoginNavigationDestination.Dashboard)
            is DashboardContract.Effect.TakePhoto -> photoCallback = it.callback
            is DashboardContract.Effect.OpenFile -> context.openFile(it.file, applicationID)
            is DashboardContract.Effect.EvaluateJavascript -> webViewNavigator.loadJEvent(*it.params.toTypedArray())
        }
    }

    // The Box takes all the height the bottom bar leaves, through weight(1f). The overlays inside
    // it are drawn over the web view, and later ones lie on top of earlier ones.
    Column(modifier = modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f)) {
            HavanaWebView(
                appConfig = appConfig,
                webViewState = webViewState,
                webViewNavigator = webViewNavigator,
                loadingState = state.pageLoadingState,
                webViewEvent = WebViewEventHandler(dispatch),
                // A loaded page gets the tapped notification's url, if any.
                onPageFinished = { dispatch(DashboardContract.Event.LoadNotificationData) },
            )
            // The login view model is requested only while this flag is set. Its navigation
            // results go to loginDestinationHandler, the same handler that ResetWebView uses.
            if (state.showLoginOnDashboard) {
                val loginViewModel: LoginViewModel = hiltViewModel()
                val (_, loginDispatch, loginEffect) = use(loginViewModel)
                LoginUI(
                    modifier = Modifier.fillMaxSize(),
                    isRootView = false,
                    event = loginDispatch,
                    effect = loginEffect,
                    navigateTo = loginDestinationHandler,
                )
            }
            // The maps overlay shows while mapsData is set. A chosen marker reaches the page
            // through the shared web view navigator.
            state.mapsData?.let {
                MapsUI(
                    data = it,
                    hideMaps = ClearMapsDataAction(dispatch),
                    goToMarker = JsCallbackHandler(webViewNavigator, dispatch),
                )
            }
            if (state.showIndoorNavigation) {
                IndoorNavigationUI(modifier = Modifier.fillMaxSize(), locationFromWeb = state.indoorNavigationLocation)
            }
        }
        // currentPage?.id passes null when no page is current.
        BottomBar(
            currentPage = state.currentPage?.id,
            showBottomBar = state.bottomBarVisibility,
            bottomBarStruct = state.bottomBarStruct,
            onPageChange = BottomBarPageChangeHandler(dispatch),
        )
    }

    // The scanner sheet exists only while modalSheetContent is set. Both scanner variants get the
    // same close action and the same scope, sheet state and dispatch.
    state.modalSheetContent?.let { content ->
        ModalBottomSheet(
            onDismissRequest = DashboardUiSheetDismiss(coroutine, modalState, dispatch),
            sheetState = modalState,
        ) {
            // The QR variant reports codes through ModalCallbackHandler and the barcode variant
            // through DashboardUiSheetCallback; both are also given the navigator.
            when (content) {
                is DashboardContract.ModalContent.QRCode -> QRCodeScannerUI(
                    data = content.payload,
                    onCodeScanned = ModalCallbackHandler(coroutine, modalState, dispatch, webViewNavigator),
                    closeScanner = HideModalAction(coroutine, modalState, dispatch),
                )
                is DashboardContract.ModalContent.Barcode -> BarcodeScannerUI(
                    data = content.payload,
                    onCodeScanned = DashboardUiSheetCallback(coroutine, modalState, dispatch, webViewNavigator),
                    closeScanner = HideModalAction(coroutine, modalState, dispatch),
                )
            }
        }
    }

    // Dismissing this sheet only clears the local callback, which removes the sheet. No event is
    // dispatched, so the page gets no photo.
    if (photoCallback != null) {
        ModalBottomSheet(
            onDismissRequest = { photoCallback = null },
            sheetState = photoSheetState,
        ) {
            // TakePhotoContent returns a composable function, which the trailing () calls at once
            // inside the sheet.
            TakePhotoContent(context, takePhotoLauncher, photoTmpUriState, choosePhotoLauncher)()
        }
    }

    // The two alerts are independent. Each close dispatches its own event, so hiding one leaves
    // the other as it is.
    Alert(data = state.alertData, close = { dispatch(DashboardContract.Event.HideAlert) })
    Alert(data = state.errorAlertData, close = { dispatch(DashboardContract.Event.ClearError) })
    // On confirm, the callback that came with the confirm data is run in the page through
    // loadJEvent before the dialog is hidden; close only hides it.
    ConfirmAlert(
        modifier = Modifier,
        data = state.confirmData,
        onConfirm = { callback ->
            webViewNavigator.loadJEvent(callback)
            dispatch(DashboardContract.Event.HideConfirm)
        },
        close = { dispatch(DashboardContract.Event.HideConfirm) },
    )
}
