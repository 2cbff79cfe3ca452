/*
 * Serves files from the app's unpacked web view folder to WebViewAssetLoader, which passes handle
 * the path that follows its matched prefix. Any IOException yields an empty response instead of
 * failing.
 */
package it.galvotec.havanaecom.web.local

import android.content.Context
import android.util.Log
import android.webkit.WebResourceResponse

import androidx.webkit.WebViewAssetLoader

import it.galvotec.havanaecom.persistence.file.getWebViewZipLocalFile

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLConnection

class LocalPathHandler(private val context: Context) : WebViewAssetLoader.PathHandler {

	// Serves the file at the requested path in the unpacked web view archive, typed by that path
	override fun handle(path: String): WebResourceResponse {
		return try {
			val base = context.getWebViewZipLocalFile().canonicalFile
			val file = File(base, path).canonicalFile
			// Both paths are canonical, so .. segments and symlinks are resolved first: base
			// /x/web with path ../k gives /x/k, which lacks the /x/web/ prefix and is refused. The
			// added separator also keeps a sibling folder such as /x/webapp out.
			if (!file.path.startsWith(base.path + File.separator)) {
				throw IOException("Path outside web view folder: $path")
			}
			val stream = FileInputStream(file)
			val mimeType = guessMimeType(path)
			WebResourceResponse(mimeType, null, stream)
		} catch (e: IOException) {
			Log.e("LocalPathHandler", "Error opening asset path: $path", e)
			WebResourceResponse(null, null, null)
		}
	}

	private fun guessMimeType(filePath: String): String {
		return URLConnection.guessContentTypeFromName(filePath) ?: "text/plain"
	}

}
