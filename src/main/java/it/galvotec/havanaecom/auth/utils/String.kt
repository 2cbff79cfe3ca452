/*
 * Validation extensions for email format and password length.
 */
package it.galvotec.havanaecom.auth.utils

import android.util.Patterns

fun String.isValidEmail() = isNotEmpty() && isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * Needs seven or more characters, so a six-character password fails.
 */
fun String.isValidPassword() = isNotEmpty() && isNotBlank() && length > 6
