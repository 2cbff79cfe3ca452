/*
 * Receives application-wide Android component callbacks and forwards only configuration changes,
 * after logging them, to the environment of the shared QuadaRix instance. Low-memory and
 * trim-memory notifications are accepted and ignored.
 */
package com.quadarix.core;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

@SuppressWarnings("DeprecatedIsStillUsed")
final class ComponentCallbacksHandler implements ComponentCallbacks2 {
    public ComponentCallbacksHandler() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        QuadaRix mapsInstance = QuadaRix.getInstance();
        MPDebugLog.LogI( "QuadaRix", "EXTERNAL EVENT - onApplicationConfigurationChanged: " + newConfig);
        // A null configuration is still logged but is not forwarded.
        if (newConfig != null) {
            mapsInstance.environment.onConfigurationChanged();
        }
    }

    @Deprecated
    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
    }
}
