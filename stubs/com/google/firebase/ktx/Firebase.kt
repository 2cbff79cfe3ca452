/*
 * Stand-in for com.google.firebase.ktx.Firebase (Firebase KTX): the object that the KTX
 * extensions (here Firebase.crashlytics) hang from.
 */
package com.google.firebase.ktx

object Firebase
