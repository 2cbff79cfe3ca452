/*
 * Stand-in helper for the Firebase client libraries (no Firebase class of this name): keeps the
 * lasting values of this install (installation id, messaging token) that the stand-ins of
 * FirebaseInstallations and FirebaseMessaging hand out. Each value is a random UUID, created once
 * (or a value put in its place, as a token refresh does) and kept in the SharedPreferences
 * "firebase_stand_in" of the running Application. The app never calls an initialize(context): the
 * Application is looked up lazily, when a value is first asked for, through
 * android.app.ActivityThread.currentApplication() (hidden API, so by reflection; it is set on a
 * device and under Robolectric alike).
 */
package com.google.firebase;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;
import java.util.function.Consumer;

public final class InstallStore {

  private static final String PREFERENCES = "firebase_stand_in";

  private InstallStore() {
  }

  /** A completed task with the value kept under key, or a failed one when no Application runs. */
  public static Task<String> value(String key) {
    return value(key, created -> { });
  }

  /** The same, handing a value to onCreated when this call creates it. */
  public static Task<String> value(String key, Consumer<String> onCreated) {
    try {
      return Tasks.forResult(get(key, onCreated));
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }

  /** Keeps value under key in place of the one kept. */
  public static void put(String key, String value) throws ReflectiveOperationException {
    preferences().edit().putString(key, value).commit();
  }

  private static synchronized String get(String key, Consumer<String> onCreated)
      throws ReflectiveOperationException {
    SharedPreferences preferences = preferences();
    String value = preferences.getString(key, null);
    if (value == null) {
      value = UUID.randomUUID().toString();
      preferences.edit().putString(key, value).commit();
      onCreated.accept(value);
    }
    return value;
  }

  private static SharedPreferences preferences() throws ReflectiveOperationException {
    return application().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  /** The running Application. */
  public static Application application() throws ReflectiveOperationException {
    Object application = Class.forName("android.app.ActivityThread")
        .getMethod("currentApplication").invoke(null);
    if (application == null) {
      throw new IllegalStateException("No Application is running");
    }
    return (Application) application;
  }
}
