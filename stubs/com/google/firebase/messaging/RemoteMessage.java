/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging client): a
 * message as onMessageReceived gets it, with its data map and its optional notification payload
 * (title, body).
 */
package com.google.firebase.messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Holds a received message's data map and optional notification title and body, all set by public
 * constructors, which Firebase's own RemoteMessage and Notification don't offer to apps.
 */
public final class RemoteMessage {

  private final Map<String, String> data;

  private final Notification notification;

  public RemoteMessage(@NonNull Map<String, String> data, @Nullable Notification notification) {
    this.data = data;
    this.notification = notification;
  }

  @NonNull
  public Map<String, String> getData() {
    return data;
  }

  @Nullable
  public Notification getNotification() {
    return notification;
  }

  @NonNull
  @Override
  public String toString() {
    return "RemoteMessage(data=" + data + ", notification=" + notification + ")";
  }

  public static final class Notification {

    private final String title;

    private final String body;

    public Notification(@Nullable String title, @Nullable String body) {
      this.title = title;
      this.body = body;
    }

    @Nullable
    public String getTitle() {
      return title;
    }

    @Nullable
    public String getBody() {
      return body;
    }

    @NonNull
    @Override
    public String toString() {
      return "Notification(title=" + title + ", body=" + body + ")";
    }
  }
}
