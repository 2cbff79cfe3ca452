/*
 * Shows web content inside a Compose layout: a configured web view, with a loading spinner that
 * fades in and out above it. A WebViewAssetLoader maps the /assets/ and /file/ paths on
 * appConfig.domain to bundled assets and to LocalPathHandler. The loader is passed to
 * HavanaWebViewClient together with the optional page-start and page-finish callbacks. Loaded
 * state and navigation come from the caller's WebViewState and WebViewNavigator. The spinner's
 * visibility is driven only by the caller's loadingState.
 */
package it.galvotec.havanaecom.web

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.webkit.WebViewAssetLoader
import it.galvotec.havanaecom.model.system.config.AppConfig
import it.galvotec.havanaecom.web.js.JSActions
import it.galvotec.havanaecom.web.js.JavaScriptInterface
import it.galvotec.havanaecom.web.local.LocalPathHandler
import it.galvotec.havanaecom.web.view.HavanaWebChromeClient
import it.galvotec.havanaecom.web.view.HavanaWebViewClient
import it.galvotec.havanaecom.web.view.WebView
import it.galvotec.havanaecom.web.view.WebViewNavigator
import it.galvotec.havanaecom.web.view.WebViewState

@Composable
fun HavanaWebView(
    modifier: Modifier = Modifier,
    appConfig: AppConfig,
    webViewState: WebViewState,
    webViewNavigator: WebViewNavigator,
    loadingState: Boolean,
    webViewEvent: (JSActions) -> Unit,
    onPageStart: (() -> Unit)? = null,
    onPageFinished: (() -> Unit)? = null,
    context: Context = LocalContext.current
) {
    Box(modifier = modifier.fillMaxSize()) {
        // Serves bundled assets and local files under the app's configured domain
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain(appConfig.domain)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .addPathHandler("/file/", LocalPathHandler(context))
            .build()
        val client = HavanaWebViewClient(
            context, appConfig, assetLoader,
            onPageStart,
            onPageFinished
        )
        val chromeClient = HavanaWebChromeClient()
        // In onCreated, the view is set to skip the cache, run JavaScript, and expose a
        // JavaScriptInterface built with webViewEvent to page scripts under
        // appConfig.javascriptInterfaceName.
        WebView(
            state = webViewState,
            modifier = Modifier.fillMaxSize(),
            navigator = webViewNavigator,
            onCreated = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The renderer priority call exists only from API 26, hence the version check;
                    // passing true waives the bound priority while the view is not visible.
                    it.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true)
                }
                val settings = it.settings
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.javaScriptEnabled = true
                it.addJavascriptInterface(
                    JavaScriptInterface(context, webViewEvent),
                    appConfig.javascriptInterfaceName
                )
            },
            client = client,
            chromeClient = chromeClient,
        )
        // Box draws its children in order, so this overlay sits on top of the web view while
        // loadingState is true.
        AnimatedVisibility(visible = loadingState, enter = fadeIn(), exit = fadeOut()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}
