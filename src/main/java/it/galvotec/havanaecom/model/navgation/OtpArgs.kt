/*
 * Carries the OTP token, email and service type between screens, as a Parcelable for Android
 * bundles and serializable through kotlinx.serialization.
 */
package it.galvotec.havanaecom.model.navgation

import android.os.Parcelable
import it.galvotec.havanaecom.model.dto.auth.OtpType
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
class OtpArgs(
    val token: String,
    val email: String,
    val service: OtpType
) : Parcelable
