package it.galvotec.havanaecom.navigation

import androidx.navigation.NamedNavArgument
import androidx.navigation.navArgument
import it.galvotec.havanaecom.model.navgation.OtpArgs
import it.galvotec.havanaecom.navigation.navtypes.OtpArgsNavType

/** The key under which the OTP screen's [OtpArgs] reach its back stack entry. */
const val OTP_ARGS = "otpArgs"

/**
 * The app's routes. [name] is the pattern a destination is registered under: [route] followed by
 * a `{placeholder}` for each argument.
 */
sealed class HavanaEcomScreens(
    val route: String,
    val navArguments: List<NamedNavArgument> = emptyList()
) {
    val name: String = (listOf(route) + navArguments.map { "{${it.name}}" }).joinToString("/")

    data object DashboardRoute : HavanaEcomScreens("dashboard")

    data object LoginRoute : HavanaEcomScreens("login")

    data object RegistrationRoute : HavanaEcomScreens("registration")

    data object ForgotPasswordRoute : HavanaEcomScreens("forgot_password")

    data object EditPasswordRoute : HavanaEcomScreens("edit_password")

    data object DeleteAccountRoute : HavanaEcomScreens("delete_account")

    data object OtpRoute : HavanaEcomScreens(
        route = "otp",
        navArguments = listOf(navArgument(OTP_ARGS) { type = OtpArgsNavType() })
    ) {
        fun createRoute(args: OtpArgs) = "$route/${OtpArgsNavType.encodeToString(args)}"
    }
}
