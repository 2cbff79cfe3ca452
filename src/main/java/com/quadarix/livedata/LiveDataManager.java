package com.quadarix.livedata;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quadarix.core.MPDebugLog;
import com.quadarix.core.MPSharedConfig;
import com.quadarix.core.MPUriTemplate;
import com.quadarix.core.PathJoiner;
import com.quadarix.core.errors.MIError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Keeps the live-data subscriptions: subscribes topics on the broker, fetches their current state
 * from the state service, and hands every live update, on the main looper, first to the live
 * location source (which stores it on its location) and then to the received-update listener.
 * The broker connection is dropped while the application has no active activity and restored,
 * with the held topics, when one becomes active again. Broker work runs on one worker thread.
 */
public final class LiveDataManager implements SubscriptionClientListener, ActivityTracker.ApplicationStateListener {

    private static final String TAG = "LiveDataManager";

    private static LiveDataManager instance;
    private static boolean initialized;

    private final SubscriptionClient subscriptionClient = new MqttSubscriptionClient();
    private final LiveDataRequester requester = new LiveDataRequester();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<MPLiveTopic> topics = new LinkedHashSet<>();

    private String apiKey;
    private boolean applicationActive;
    private OnReceivedLiveUpdateListener receivedListener;
    private MPQuadaRixLiveLocationSource liveLocationSource;

    /**
     * Receives each live update with the topic it came on.
     */
    public interface OnReceivedLiveUpdateListener {
        void onReceivedLiveUpdate(MPLiveTopic topic, LiveUpdate update);
    }

    private LiveDataManager() {
        subscriptionClient.setSubscriptionListener(this);
    }

    /**
     * Sets the API key the active live data is asked for with, and follows the application's
     * activities from the first call on.
     */
    public static synchronized void initialize(Context context, String apiKey) {
        LiveDataManager manager = getInstance();
        manager.apiKey = apiKey;
        if (!initialized) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityTracker(manager));
            initialized = true;
        }
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized LiveDataManager getInstance() {
        if (instance == null) {
            instance = new LiveDataManager();
        }
        return instance;
    }

    /**
     * Asks the state service which domain types have live data. The listener gets null when the
     * request fails.
     */
    public void getActiveLiveData(OnActiveLiveDataResultListener listener) {
        MPUriTemplate urlTemplate = new MPUriTemplate();
        HashMap<String, String> map = new HashMap<>(1);
        map.put("apiKey", apiKey);
        urlTemplate.setTemplate(PathJoiner.join(new StringBuilder(), MPSharedConfig.liveDataApi(), "/api/activelivedata?apiKey={apiKey}"));

        try {
            Request request = new Request.Builder().url(urlTemplate.generate(map)).build();
            new OkHttpClient.Builder()
                    .callTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .build()
                    .newCall(request)
                    .enqueue(new ActiveLiveDataCallback(requester, listener));
        } catch (IllegalArgumentException e) {
            MPDebugLog.LogE(TAG, "Invalid active live data URL: " + e.getMessage());
            listener.onDataReceived(null);
        }
    }

    public void setOnReceivedLiveUpdateListener(OnReceivedLiveUpdateListener listener) {
        this.receivedListener = listener;
    }

    /**
     * Subscribes each topic and fetches its current state, which is delivered like a live update.
     */
    public void subscribeTopics(List<MPLiveTopic> newTopics) {
        for (MPLiveTopic topic : newTopics) {
            synchronized (topics) {
                topics.add(topic);
            }
            worker.execute(() -> {
                subscribe(topic);
                fetchState(topic);
            });
        }
    }

    public void unsubscribeTopic(MPLiveTopic topic) {
        synchronized (topics) {
            topics.remove(topic);
        }
        worker.execute(() -> {
            try {
                if (subscriptionClient.hasClient()) {
                    subscriptionClient.unsubscribeTopic(topic);
                }
            } catch (Exception e) {
                MPDebugLog.LogE(TAG, "Unable to unsubscribe " + topic + ": " + e.getMessage());
            }
        });
    }

    /**
     * Only a change of state acts: inactive disconnects from the broker, active subscribes the
     * held topics again.
     */
    @Override
    public void onApplicationStateChanged(boolean isActive) {
        if (isActive == applicationActive) {
            return;
        }
        applicationActive = isActive;

        worker.execute(() -> {
            if (isActive) {
                List<MPLiveTopic> held;
                synchronized (topics) {
                    held = new ArrayList<>(topics);
                }
                for (MPLiveTopic topic : held) {
                    subscribe(topic);
                }
            } else {
                try {
                    if (subscriptionClient.hasClient()) {
                        subscriptionClient.disconnect();
                    }
                } catch (Exception e) {
                    MPDebugLog.LogE(TAG, "Unable to disconnect: " + e.getMessage());
                }
            }
        });
    }

    final void setLiveLocationSource(MPQuadaRixLiveLocationSource source) {
        this.liveLocationSource = source;
    }

    final MPQuadaRixLiveLocationSource getLiveLocationSource() {
        return liveLocationSource;
    }

    private void subscribe(MPLiveTopic topic) {
        try {
            subscriptionClient.subscribeTopic(topic);
        } catch (Exception e) {
            MPDebugLog.LogE(TAG, "Unable to subscribe " + topic + ": " + e.getMessage());
        }
    }

    /**
     * A state update is delivered on the topic it would have been published on: the criteria with
     * the update's own domain type as the last level.
     */
    private void fetchState(MPLiveTopic topic) {
        final String topicString = topic.topicString();
        try {
            requester.fetchState(topicString, null, (updates, error) -> {
                if (updates == null) {
                    MPDebugLog.LogW(TAG, "No state for " + topicString + ": " + error);
                    return;
                }
                String prefix = topicString.substring(0, topicString.lastIndexOf('/') + 1);
                for (LiveUpdate update : updates) {
                    onLiveUpdateReceived(new LiveTopic(prefix + update.getDomainType()), update);
                }
            });
        } catch (IllegalArgumentException e) {
            MPDebugLog.LogE(TAG, "Invalid state URL: " + e.getMessage());
        }
    }

    // - SubscriptionClientListener --------------------------------------------------------------

    @Override
    public void onSubscriptionClientStateChanged(SubscriptionClientState state) {
        MPDebugLog.LogI(TAG, "Live data connection: " + state);
    }

    @Override
    public void onError(MIError error) {
        MPDebugLog.LogE(TAG, "Live data error: " + error);
    }

    @Override
    public void onLiveUpdateReceived(LiveTopic topic, LiveUpdate update) {
        mainHandler.post(() -> {
            MPQuadaRixLiveLocationSource source = liveLocationSource;
            if (source != null) {
                source.applyLiveUpdate(update);
            }
            OnReceivedLiveUpdateListener listener = receivedListener;
            if (listener != null) {
                listener.onReceivedLiveUpdate(topic, update);
            }
        });
    }

    @Override
    public void onTopicSubscribed(MPLiveTopic topic) {
        MPDebugLog.LogI(TAG, "Subscribed " + topic);
    }

    @Override
    public void onTopicSubscribeError(MIError error, MPLiveTopic topic) {
        MPDebugLog.LogE(TAG, "Subscribe failed: " + error);
    }

    @Override
    public void onTopicUnsubscribed(MPLiveTopic topic) {
        MPDebugLog.LogI(TAG, "Unsubscribed " + topic);
    }

    @Override
    public void onTopicUnsubscribeError(MIError error, MPLiveTopic topic) {
        MPDebugLog.LogE(TAG, "Unsubscribe failed: " + error);
    }
}
