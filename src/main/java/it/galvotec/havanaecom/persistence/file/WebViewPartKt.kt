/*
 * Manages the WebView directory under filesDir, which holds locally saved web view content. The
 * functions create it, delete it, find an HTML entry file in it and check whether it has any
 * content.
 */
package it.galvotec.havanaecom.persistence.file

import android.app.Application
import android.content.Context
import java.io.File

private const val webViewLocalSaveDataDirName = "WebView"

fun Context.getWebViewZipLocalFile(): File {
    return File(this.filesDir, "/$webViewLocalSaveDataDirName")
        .apply {
            if (!exists())
                mkdir()
        }
}

fun Application.clearWebViewLocalZipFile(): Boolean {
    return File(filesDir, "/$webViewLocalSaveDataDirName")
        .let { file ->
            if (file.exists()) {
                file.deleteRecursively()
            } else {
                // A missing directory counts as already cleared.
                true
            }
        }
}

fun Application.getIndexHTML(indexName: String = "index"): File? {
    val fileIndexPath = File(filesDir, "/$webViewLocalSaveDataDirName/$indexName.html")
    return if (fileIndexPath.exists()) fileIndexPath else null
}

fun Context.isWebViewZipLocalExist(): Boolean {
    val file = File(filesDir, "/$webViewLocalSaveDataDirName")
    return if (file.exists() && file.isDirectory) {
        // list() can return null, and that case is treated as empty.
        file.list()?.isNotEmpty() == true
    } else {
        false
    }
}
