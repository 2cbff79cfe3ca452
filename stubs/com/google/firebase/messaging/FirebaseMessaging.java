/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging client,
 * which needs Google's servers): getInstance().getToken() gives this install's lasting
 * registration token, a random UUID created once and kept by com.google.firebase.InstallStore.
 * As Firebase does, the app's messaging service (the manifest's service for MESSAGING_EVENT)
 * hears onNewToken when a token is first made and when one is refreshed (refreshToken).
 */
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.firebase.InstallStore;

public final class FirebaseMessaging {

  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private static final String TOKEN = "messaging_token";

  private FirebaseMessaging() {
  }

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  /** This install's registration token, as a completed task. */
  public Task<String> getToken() {
    return InstallStore.value(TOKEN, FirebaseMessaging::newToken);
  }

  /**
   * What Firebase's servers do when they refresh this install's token (the start command's
   * `token`): token becomes the current one and the app hears it.
   */
  public static void refreshToken(String token) throws ReflectiveOperationException {
    InstallStore.put(TOKEN, token);
    newToken(token);
  }

  /** Hands token to onNewToken of each service of the app that takes MESSAGING_EVENT. */
  private static void newToken(String token) {
    try {
      Application application = InstallStore.application();
      Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.getPackageName());
      for (ResolveInfo info : application.getPackageManager().queryIntentServices(event, 0)) {
        ((FirebaseMessagingService) Class.forName(info.serviceInfo.name).getDeclaredConstructor().newInstance())
            .newToken(application, token);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
