package com.quadarix.livedata;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * A connection to the live-data broker: subscribes topics and hands the live updates published on
 * them to its {@link SubscriptionClientListener}.
 */
public abstract class SubscriptionClient {

    public abstract void connect(boolean cleanSession) throws MqttException;

    public abstract void disconnect() throws MqttException;

    public abstract SubscriptionClientListener getSubscriptionListener();

    public abstract void setSubscriptionListener(SubscriptionClientListener listener);

    /**
     * True once a connection has been set up, connected or not.
     */
    abstract boolean hasClient();

    public abstract boolean isConnected();

    public abstract void subscribeTopic(MPLiveTopic topic) throws MqttException;

    public abstract void unsubscribeTopic(MPLiveTopic topic) throws MqttException;
}
