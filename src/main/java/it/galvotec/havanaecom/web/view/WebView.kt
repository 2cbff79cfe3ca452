package it.galvotec.havanaecom.web.view

import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Compose wrapper around an Android WebView. onCreated runs on the new view before the clients are
 * set and before state's page is loaded, so settings and JavaScript interfaces it adds are in place
 * for that first page. The navigator drives the view while it is in the composition.
 */
@Composable
fun WebView(
  state: WebViewState,
  modifier: Modifier = Modifier,
  navigator: WebViewNavigator,
  onCreated: (WebView) -> Unit,
  client: AccompanistWebViewClient,
  chromeClient: AccompanistWebChromeClient,
) {
  AndroidView(
    factory = { context ->
      WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        )
        onCreated(this)
        webViewClient = client
        webChromeClient = chromeClient
        navigator.webView = this
        loadUrl(state.url, state.additionalHttpHeaders)
      }
    },
    modifier = modifier,
    onRelease = { navigator.webView = null }
  )
}

/**
 * Base of the clients the WebView composable takes; it adds nothing to WebViewClient, so
 * subclasses override the platform callbacks directly.
 */
open class AccompanistWebViewClient : WebViewClient()

/**
 * Base of the chrome clients the WebView composable takes; it adds nothing to WebChromeClient.
 */
open class AccompanistWebChromeClient : WebChromeClient()
