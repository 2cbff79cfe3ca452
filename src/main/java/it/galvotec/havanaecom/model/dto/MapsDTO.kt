/*
 * Describes a JSON response with a success flag, an optional message and an optional list of shops
 * with map coordinates, decoded with kotlinx.serialization; the Italian JSON keys map to English
 * property names.
 */
package it.galvotec.havanaecom.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Thanks to the defaults, a response missing these keys still decodes, with success false and data
 * null.
 */
@Serializable
data class MapsDTO (
    override val message: String? = null,
    override val success: Boolean = false,
    val data: Data? = null
) : HSONGeneric() {
    /**
     * list has no default, so a data object without "list" fails to decode.
     */
    @Serializable
    data class Data(
        val list: List<MapsShop>
    ) {
        /**
         * JSON "action" fills url and "long" fills lon; a missing lat or long decodes as 0.0.
         */
        @Serializable
        data class MapsShop(
            val id: Int = -1,
            @SerialName("nome")        val name: String = "",
            @SerialName("descrizione") val description: String = "",
            @SerialName("titolo")      val title: String = "",
            @SerialName("colore")      val color: String = "009fe3",
            @SerialName("action")      val url: String = "",
            val lat: Double = 0.0,
            @SerialName("long")        val lon: Double = 0.0,

        )
    }
}
