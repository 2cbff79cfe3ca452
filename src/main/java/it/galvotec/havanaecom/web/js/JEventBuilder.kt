/*
 * Turns string arguments into a j_event(...) JavaScript call and runs it, either directly in a
 * WebView, where the result is logged, or through a WebViewNavigator.
 */
package it.galvotec.havanaecom.web.js

import android.webkit.WebView

import it.galvotec.havanaecom.model.log.logV
import it.galvotec.havanaecom.web.view.WebViewNavigator

fun WebView.loadJEvent(vararg parameters: String) {
	val s = joinJEventParameter(*parameters)
	evaluateJavascript(s) { result ->
		"$s result: $result".logV("evaluateJavascript")
	}
}

fun WebViewNavigator.loadJEvent(vararg parameters: String) {
	evaluateJavascript(joinJEventParameter(*parameters))
}

/**
 * Each argument is escaped and single-quoted: a and it's give j_event('a', 'it\'s'). With no
 * arguments the result is j_event('').
 */
fun joinJEventParameter(vararg parameters: String) =
	"j_event(${parameters.joinToString("', '","'","'") { it.toJsStringContent() }})"

/** The text as the inside of a single-quoted JavaScript string literal. */
private fun String.toJsStringContent() =
	replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
