/*
 * Pairs a WebView load error with its request, which may be null.
 */
package it.galvotec.havanaecom.web.view

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest

data class WebViewError(
  val request: WebResourceRequest?,
  val error: WebResourceError
)
