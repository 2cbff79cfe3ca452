/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging
 * client): a plain Service (onBind gives null) whose onMessageReceived / onNewToken the app
 * overrides. No cloud delivers messages here; whoever plays the sender builds a RemoteMessage and
 * calls onMessageReceived on the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FirebaseMessagingService extends Service {

  /** A message arrived for this app. */
  public void onMessageReceived(@NonNull RemoteMessage message) {
  }

  /** The registration token of this install changed. */
  public void onNewToken(@NonNull String token) {
  }

  /** Started by FirebaseMessaging in context, as the system would start it, to hear token. */
  final void newToken(Context context, String token) {
    attachBaseContext(context);
    onNewToken(token);
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
