/*
 * Stand-in for the Crashlytics KTX extension com.google.firebase.crashlytics.ktx.crashlytics
 * (Firebase.crashlytics): the logging stand-in FirebaseCrashlytics.
 */
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
