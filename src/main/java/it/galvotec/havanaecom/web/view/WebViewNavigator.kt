package it.galvotec.havanaecom.web.view

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Acts on the Android WebView that the WebView composable attached to it. Calls made while no view
 * is attached (before creation or after release) do nothing.
 */
class WebViewNavigator {
  internal var webView: WebView? = null

  fun loadUrl(url: String, headers: Map<String, String> = emptyMap()) {
    webView?.loadUrl(url, headers)
  }

  fun reload() {
    webView?.reload()
  }

  /**
   * Runs the script in the current page; its result is not read.
   */
  fun evaluateJavascript(script: String) {
    webView?.evaluateJavascript(script, null)
  }
}

@Composable
fun rememberWebViewNavigator(): WebViewNavigator = remember { WebViewNavigator() }
