/*
 * Connects to the live data MQTT broker, subscribes to and unsubscribes from topics, and turns
 * incoming messages into LiveTopic and LiveUpdate pairs for a SubscriptionClientListener. connect
 * creates the asynchronous client once and installs the message callback. openConnection then
 * blocks until the connect attempt finishes, and later connects reuse the same client. Every state
 * change and error goes through the listener field, which may be null, so each notification checks
 * it first. disconnect and unsubscribeTopic use the client directly and expect connect to have
 * created it.
 */
package com.quadarix.livedata;

import android.os.Build;

import com.quadarix.core.MPJsonParser;
import com.quadarix.core.MPSharedConfig;
import com.quadarix.core.errors.MIError;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;


import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Interface with live data source over MQTT. Notifies {@link SubscriptionClientListener} when
 * a live update is ready.
 */
public class MqttSubscriptionClient extends SubscriptionClient {

    /**
     * The client id is generated once per instance, so every reconnect through this object
     * presents the same id; session state is held only in memory.
     */
    private final String     clientId    = MqttClient.generateClientId();
    private final MemoryPersistence persistence = new MemoryPersistence();
    private MqttAsyncClient  mqttClient;
    private SubscriptionClientListener listener;


    MqttSubscriptionClient() {}

    /**
     * Open connection to server
     * @param cleanSession whether to start a clean session
     */
    private void openConnection(boolean cleanSession) throws MqttException {
        MqttConnectOptions connectOptions = new MqttConnectOptions();

        // On API level 24 and lower the connection uses a socket factory from an SSLContext
        // initialized with the default key and trust managers; if that setup throws, the error is
        // rethrown unchecked.
        if (Build.VERSION.SDK_INT <= 24) {
            SSLSocketFactory ssl;
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, new java.security.SecureRandom());
                ssl = sslContext.getSocketFactory();
            } catch (Exception e2) {
                throw new RuntimeException(e2);
            }
            connectOptions.setSocketFactory(ssl);
        }

        // Reconnects automatically with at most 2000 ms between attempts, and allows up to 10
        // unacknowledged messages in flight.
        connectOptions.setCleanSession(cleanSession);
        connectOptions.setMaxReconnectDelay(2000);
        connectOptions.setAutomaticReconnect(true);
        connectOptions.setMaxInflight(10);

        if (listener != null)
            listener.onSubscriptionClientStateChanged(SubscriptionClientState.CONNECTING);

        // The callback reports CONNECTED on success, and DISCONNECTED followed by error 6001 on
        // failure.
        IMqttToken connectToken = mqttClient.connect(connectOptions, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                if (listener != null)
                    listener.onSubscriptionClientStateChanged(SubscriptionClientState.CONNECTED);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                if (listener != null)
                    listener.onSubscriptionClientStateChanged(SubscriptionClientState.DISCONNECTED);

                if (listener != null)
                    listener.onError(new MIError(6001, "Failed to disconnect to server"));
            }
        });

        // Blocks until the connect attempt completes, so callers such as subscribeTopic reach
        // their next step only after connecting has finished; a failed attempt surfaces here as an
        // MqttException.
        connectToken.waitForCompletion();
    }

    @Override
    public void connect(boolean cleanSession) throws MqttException {
        // An existing client is reconnected without creating a new client or replacing its
        // callback.
        if (mqttClient != null) {
            openConnection(cleanSession);
            return;
        }

        mqttClient = new MqttAsyncClient(MPSharedConfig.liveDataMqtt(), clientId, persistence);

        mqttClient.setCallback(new MqttCallback() {

            @Override
            public void connectionLost(Throwable cause) {
                // A lost connection is reported as error 6000; reconnecting is left to the
                // automatic reconnect option.
                if (listener != null)
                    listener.onError(new MIError(6000, "Lost connection to server"));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Any exception while parsing or notifying is printed and the message is dropped,
                // so the listener receives nothing for it.
                try {
                    // The payload is decoded with the platform default charset and parsed as a
                    // LiveUpdate; for the ciscodna dataset it is parsed again as a CiscoDNAEntry
                    // and wrapped instead.
                    String content = new String(message.getPayload());
                    LiveTopic liveTopic = new LiveTopic(topic);
                    LiveUpdate liveUpdate = MPJsonParser.parse(content, LiveUpdate.class);

                    if (liveTopic.getDataset().equals("ciscodna")) {
                        CiscoDNAEntry ciscoDNAEntry = MPJsonParser.parse(content, CiscoDNAEntry.class);
                        liveUpdate = new LiveUpdate(ciscoDNAEntry);
                    }

                    if (listener != null)
                        listener.onLiveUpdateReceived(liveTopic, liveUpdate);
                } catch (Exception e) { e.printStackTrace(); }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {}
        });

        openConnection(cleanSession);
    }

    @Override
    public void disconnect() throws MqttException {
        // Only a connected client is disconnected; otherwise nothing is reported.
        if (mqttClient.isConnected()) {
            if (listener != null)
                listener.onSubscriptionClientStateChanged(SubscriptionClientState.DISCONNECTING);

            // The 1 ms quiesce timeout gives pending work almost no time before disconnecting;
            // success reports DISCONNECTED, failure error 6001.
            IMqttToken disconnectToken = mqttClient.disconnect(1L, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (listener != null)
                        listener.onSubscriptionClientStateChanged(SubscriptionClientState.DISCONNECTED);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (listener != null)
                        listener.onError(new MIError(6001, "Failed to disconnect to server"));
                }
            });
            // Waits so that disconnect returns only after the attempt has finished.
            disconnectToken.waitForCompletion();
        }
    }

    @Override
    public SubscriptionClientListener getSubscriptionListener() {
        return listener;
    }

    @Override
    final boolean hasClient() {
        return mqttClient != null;
    }

    @Override
    public boolean isConnected() {
        if (mqttClient == null)
            return false;

        return mqttClient.isConnected();
    }

    @Override
    public void setSubscriptionListener(SubscriptionClientListener listener) {
        this.listener = listener;
    }

    /**
     * Subscribes to a topic, connecting first if not connected. Live updates for the topic
     * are then delivered to the listener
     * @param topic to subscribe to
     */
    @Override
    public void subscribeTopic(MPLiveTopic topic) throws MqttException {
        // When not connected, connect(false) runs first and blocks, asking for a session that is
        // not cleaned.
        if (!isConnected())
            connect(false);

        // Subscribes at QoS 1, so each message is delivered at least once; the result arrives
        // through the listener, not the return value.
        mqttClient.subscribe(topic.topicString(), 1, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                if (listener != null)
                    listener.onTopicSubscribed(topic);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                if (listener != null)
                    listener.onTopicSubscribeError(new MIError(6002,
                            String.format("Unable to subscribe to topic '%s'", topic.topicString())), topic);
            }
        });
    }

    /**
     * Unsubscribe from topic. Live updates for specified topic will no longer be received
     * @param topic to unsubscribe from
     */
    @Override
    public void unsubscribeTopic(MPLiveTopic topic) throws MqttException {
        // Unlike subscribeTopic, this does not connect first; the outcome reaches the listener as
        // onTopicUnsubscribed or error 6003.
        mqttClient.unsubscribe(topic.topicString(), null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                if (listener != null)
                    listener.onTopicUnsubscribed(topic);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                if (listener != null)
                    listener.onTopicUnsubscribeError(new MIError(6003,
                            String.format("Unable to unsubscribe to topic '%s'", topic.topicString())), topic);
            }
        });
    }
}
