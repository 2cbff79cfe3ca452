/*
 * Lets OtpArgs travel as a navigation argument: encodeToString turns it into URI-escaped JSON for
 * a route, parseValue reads that JSON back, and the Bundle stores it as a Parcelable.
 */
package it.galvotec.havanaecom.navigation.navtypes

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavType
import it.galvotec.havanaecom.model.navgation.OtpArgs
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Passing false marks the argument as non-nullable.
 */
class OtpArgsNavType: NavType<OtpArgs>(false) {

    override fun get(bundle: Bundle, key: String): OtpArgs? {
        return bundle.getParcelable(key)
    }

    override fun parseValue(value: String): OtpArgs {
        return Json.decodeFromString<OtpArgs>(value)
    }

    override fun put(bundle: Bundle, key: String, value: OtpArgs) {
        bundle.putParcelable(key, value)
    }

    companion object {
        /**
         * URI-escaping keeps JSON characters from splitting the route.
         */
        fun encodeToString(whatsAppUser: OtpArgs) =
            Uri.encode(Json.encodeToString(whatsAppUser))
    }

}
