/*
 * Describes a serializable bottom bar whose buttons carry a remote icon URL and optional color
 * strings. getFileToSaveIcon chooses where a button's icon is stored under the app's bottom_bar
 * folder, and getImage later decodes the file named by iconLocalFileName from that folder.
 * getFileToSaveIcon does not update iconLocalFileName, so the two names must match for getImage to
 * find the saved icon.
 */
package it.galvotec.havanaecom.model.ui.webview

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class BottomBarStruct(
    val type: BottomBarStructType = BottomBarStructType.NORMAL,
    val home: Int = 0,
    @SerialName("floatingid")
    val floatingID: Int? = null,
    val buttons: List<Btn> = emptyList(),
) {
    companion object {
        /**
         * Shared subfolder of filesDir used by both icon methods.
         */
        const val fileDir = "bottom_bar"
    }

    @Serializable
    data class Btn(
        val id: Int,
        val label: String,
        val jEvent: String,
        @SerialName("icon")
        val iconUrl: String,
        @Transient
        var iconLocalFileName: String = "icon_${id}.svg",
        @Transient
        var localImage: Int? = null,
        @SerialName("contentColor")
        val strContentColor: String? = null,
        @SerialName("disabledContentColor")
        val strDisabledContentColor: String? = null,
        @SerialName("containerColor")
        val strContainerColor: String? = null,
        @SerialName("disabledContainerColor")
        val strDisabledContainerColor: String? = null,
    ) {
        fun getImage(context: Context): ImageBitmap =
            BitmapFactory.decodeFile(File(context.filesDir, "$fileDir/${iconLocalFileName}").absolutePath).asImageBitmap()

        fun getFileToSaveIcon(context: Context): File {
            // Takes the extension from the last URL segment: ".../b.png" gives ".png", so id 3
            // maps to icon_3.png; a segment without a dot gives "", leaving just icon_3.
            val extension = iconUrl.substringAfterLast("/").let { if (it.contains(".")) it.substring(it.lastIndexOf(".")) else "" }
            val localFileName = "icon_${id}$extension"
            val folder = File(context.filesDir, fileDir)
            // Creates the folder so the returned file can be written straight away.
            if (folder.exists().not())
                folder.mkdirs()
            return File(context.filesDir, "$fileDir/$localFileName")
        }
    }

    /**
     * The bar is shown only when at least one button was parsed.
     */
    fun showBottomBar() = buttons.isNotEmpty();
}
