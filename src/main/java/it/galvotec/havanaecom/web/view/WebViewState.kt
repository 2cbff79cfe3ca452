package it.galvotec.havanaecom.web.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The page the WebView composable opens when its Android WebView is created, with the extra HTTP
 * headers sent along with that request.
 */
class WebViewState(
  val url: String,
  val additionalHttpHeaders: Map<String, String> = emptyMap()
)

/**
 * Kept from the first composition: later url or header values are not applied, so other pages are
 * opened through WebViewNavigator.loadUrl.
 */
@Composable
fun rememberWebViewState(
  url: String,
  additionalHttpHeaders: Map<String, String> = emptyMap()
): WebViewState = remember { WebViewState(url, additionalHttpHeaders) }
