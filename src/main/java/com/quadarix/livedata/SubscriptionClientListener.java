package com.quadarix.livedata;

import com.quadarix.core.errors.MIError;

/**
 * Receives the connection changes, topic (un)subscriptions and live updates of a
 * {@link SubscriptionClient}.
 */
public interface SubscriptionClientListener {

    void onSubscriptionClientStateChanged(SubscriptionClientState state);

    void onError(MIError error);

    void onLiveUpdateReceived(LiveTopic topic, LiveUpdate update);

    void onTopicSubscribed(MPLiveTopic topic);

    void onTopicSubscribeError(MIError error, MPLiveTopic topic);

    void onTopicUnsubscribed(MPLiveTopic topic);

    void onTopicUnsubscribeError(MIError error, MPLiveTopic topic);
}
