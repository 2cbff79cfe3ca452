/*
 * Keeps a list of activities that have been created, started or resumed and not yet stopped or
 * destroyed, and tells a listener whether the application has any. Every add reports true, because
 * the list cannot be empty right after adding. Every removal that leaves the list empty reports
 * false, so the listener hears repeated states and must tolerate them.
 */
package com.quadarix.livedata;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.quadarix.core.MPDebugLog;

import java.util.ArrayList;

final class ActivityTracker implements Application.ActivityLifecycleCallbacks
{
    private static final String TAG = "a";

    private final ArrayList         activities = new ArrayList<>();
    private final ApplicationStateListener listener;


    interface ApplicationStateListener { void onApplicationStateChanged(boolean isActive); }


    ActivityTracker(ApplicationStateListener listener) { this.listener = listener; }

    private int addActivity(Activity activity) {
        // One activity passes through created, started and resumed; the contains check keeps it
        // listed once, so a single stop removes it.
        if (!activities.contains(activity))
            activities.add(activity);

        if (activities.size() > 0) {
            MPDebugLog.LogI(TAG, "Has active activity");
            listener.onApplicationStateChanged(true);
        }

        return activities.size();
    }

    private int removeActivity(Activity activity) {
        // Example: when A is stopped the list empties and false is reported; a later destroy of A
        // removes nothing and reports false again.
        activities.remove(activity);

        if (activities.size() <= 0){
            MPDebugLog.LogW(TAG, "No active activity");
            listener.onApplicationStateChanged(false);
        }

        return activities.size();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { addActivity(activity); }

    @Override
    public void onActivityDestroyed(Activity activity) { removeActivity(activity); }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) { addActivity(activity); }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) { addActivity(activity); }

    @Override
    public void onActivityStopped(Activity activity) { removeActivity(activity); }

}
