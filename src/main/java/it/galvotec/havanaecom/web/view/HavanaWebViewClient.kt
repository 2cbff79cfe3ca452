/*
 * Controls navigation for the app's WebView. Links under the configured base address stay inside
 * it, other links go to an external app, and in offline mode the asset loader serves requests.
 * Page start and finish are logged and passed to optional callbacks.
 */
package it.galvotec.havanaecom.web.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import it.galvotec.havanaecom.model.log.logV
import it.galvotec.havanaecom.model.system.config.AppConfig

class HavanaWebViewClient(private val context: Context, private val appConfig: AppConfig, private val assetLoader: WebViewAssetLoader,
  private val onPageStart: (() -> Unit)? = null, private val onPageFinished: (() -> Unit)? = null) : AccompanistWebViewClient() {

  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    // Get the URL from the request
    val requestUrlStr: String? = request?.url?.toString()
    if (requestUrlStr != null) {
      if (isBaseUrl(request.url)) {
        view?.loadUrl(requestUrlStr)
      } else {
        // Handoff to an external app
        val intent = Intent(Intent.ACTION_VIEW, request.url)
        try {
          context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
          requestUrlStr.logV("No app can handle URL")
        }
      }
    }
    // Always true, so WebView never navigates by itself: in-site pages load through the explicit
    // loadUrl call above, and a request with a null URL is dropped.
    return true
  }

  private fun isBaseUrl(url: Uri): Boolean {
    val baseStr = appConfig.baseURL
    // A base without a scheme gets https so that Uri parses a host instead of reading the whole
    // string as a path.
    val base = Uri.parse(if (baseStr.contains("://")) baseStr else "https://$baseStr")
    val baseHost = base.host ?: return false
    val host = url.host ?: return false
    // Hosts match ignoring case, but ports must be equal, so an explicit :443 differs from no port
    // (-1).
    if (!host.equals(baseHost, ignoreCase = true) || url.port != base.port) return false
    val basePath = base.path?.trimEnd('/') ?: ""
    val path = url.path ?: ""
    // Matches whole path segments: with base path /app, both /app and /app/x pass but /apple does
    // not, and an empty base path accepts any path.
    return basePath.isEmpty() || path == basePath || path.startsWith("$basePath/")
  }

  override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
    url.logV("Web View page start")
    onPageStart?.invoke()
    super.onPageStarted(view, url, favicon)
  }

  override fun onPageFinished(view: WebView, url: String?) {
    url.logV("Web View page end")
    onPageFinished?.invoke()
    super.onPageFinished(view, url)
  }

  override fun onPageCommitVisible(view: WebView?, url: String?) {
    super.onPageCommitVisible(view, url)
    url.logV("Web View page commit visible")
  }

  override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
    return if (appConfig.isOffline)
      assetLoader.shouldInterceptRequest(request.url)
    else
      super.shouldInterceptRequest(view, request)
  }
}
