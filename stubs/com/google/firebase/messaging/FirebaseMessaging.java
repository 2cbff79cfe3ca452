/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging client,
 * which needs Google's servers): getInstance().getToken() gives this install's lasting
 * registration token, a random UUID created once and kept by com.google.firebase.InstallStore.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.InstallStore;

public final class FirebaseMessaging {

  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  private FirebaseMessaging() {
  }

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  /** This install's registration token, as a completed task. */
  public Task<String> getToken() {
    return InstallStore.value("messaging_token");
  }
}
