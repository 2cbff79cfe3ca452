/*
 * Stand-in for com.google.firebase.installations.FirebaseInstallations (Firebase Installations
 * client, which needs Google's servers): getInstance().getId() gives this install's lasting id,
 * a random UUID created once and kept by com.google.firebase.InstallStore.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.firebase.InstallStore;

public final class FirebaseInstallations {

  private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

  private FirebaseInstallations() {
  }

  public static FirebaseInstallations getInstance() {
    return INSTANCE;
  }

  /** This install's id, as a completed task. */
  public Task<String> getId() {
    return InstallStore.value("installation_id");
  }
}
