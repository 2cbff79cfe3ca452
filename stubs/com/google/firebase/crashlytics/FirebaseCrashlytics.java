/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Crashlytics client, which
 * reports to Google's servers): recordException writes the exception to the Android log, tag
 * "FirebaseCrashlytics", instead of sending it.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

public final class FirebaseCrashlytics {

  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  private FirebaseCrashlytics() {
  }

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void recordException(@NonNull Throwable throwable) {
    Log.e("FirebaseCrashlytics", "Recorded exception", throwable);
  }
}
