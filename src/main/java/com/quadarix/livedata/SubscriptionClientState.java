package com.quadarix.livedata;

/**
 * The connection state a {@link SubscriptionClient} reports to its listener.
 */
public enum SubscriptionClientState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
