/*
 * Helpers for naming downloaded files, opening a file in another app and creating temporary image
 * files in internal storage. The opening and photo helpers expose files through a FileProvider
 * whose authority is the app ID plus ".provider".
 */
package it.galvotec.havanaecom.persistence.file

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * Joins the last two path segments with a dash, so "a/b/c.pdf" becomes "b-c.pdf"; a string with no
 * slash comes back unchanged.
 */
fun String.urlToFileName() = this.split('/').takeLast(2).reduce { o, s -> "$o-$s" }

fun Context.openFile(file: File, applicationID: String) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        addCategory(Intent.CATEGORY_DEFAULT)
    }
    val uri = FileProvider.getUriForFile(
        this,
        "$applicationID.provider",
        file
    )
    val type = file.getMimeType()
    // If the file's extension maps to no MIME type, no activity is started.
    if (type != null) {
        intent.setDataAndType(uri, type)
        startActivity(intent)
    }
}

fun Context.createPhotoTmpUri(): Uri {
    val file = createPhotoTmpFile()
    val uri =
        FileProvider.getUriForFile(this, this.packageName + ".provider", file)
    return uri
}

fun Context.createPhotoTmpFile(): File {
    return File.createTempFile("captured_images_", ".jpg", filesDir)
}

@Throws(IOException::class)
fun Context.createTmpFile(prefix: String = "tmp"): File {
    return File.createTempFile("${prefix}_", ".jpg", filesDir)
}

private fun File.getMimeType(): String? {
    val extension = this.extension
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
}
