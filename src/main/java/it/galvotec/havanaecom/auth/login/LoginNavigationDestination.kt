/*
 * Names the screens a login NavigateTo effect can point to.
 */
package it.galvotec.havanaecom.auth.login

enum class LoginNavigationDestination {
    Dashboard,
    Registration,
    ForgotPassword,
    Back
}
