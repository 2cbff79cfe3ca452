/*
 * Serializes the two bottom bar styles to JSON as "normal" and "floating".
 */
package it.galvotec.havanaecom.model.ui.webview

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BottomBarStructType {
    @SerialName("normal")
    NORMAL,
    @SerialName("floating")
    FLOATING
}
