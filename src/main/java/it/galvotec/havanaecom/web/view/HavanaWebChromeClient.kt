/*
 * Sends each JavaScript console message from the page to the app's error log.
 */
package it.galvotec.havanaecom.web.view

import android.webkit.ConsoleMessage
import it.galvotec.havanaecom.model.log.logE

class HavanaWebChromeClient : AccompanistWebChromeClient() {
  override fun onConsoleMessage(message: ConsoleMessage): Boolean {
    "${message.message()} -- From line ${message.lineNumber()} of ${message.sourceId()}".logE(
      "WebView Console"
    )
    // Returning true marks the message as handled.
    return true
  }
}
