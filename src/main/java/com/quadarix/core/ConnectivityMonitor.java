/*
 * Reports whether the device currently has usable network access, behind a process-wide switch
 * that can turn every check into false. isOnline checks the active network's transports on Android
 * 6.0 (API 23) and later, and the older NetworkInfo connection state below that. Any exception
 * during the check is logged and reported as offline.
 */
package com.quadarix.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

final class ConnectivityMonitor {

    static final String TAG = "x4";
    /**
     * Starts true; while it is false, isOnline returns false without asking the system.
     */
    private static boolean allowedToDownload = true;

    @SuppressLint("MissingPermission")
    static boolean isOnline(Context context) {
        if (!allowedToDownload) {
            MPDebugLog.LogD(TAG, "\nisOnline(): online check invoked but denied because QuadaRix.sIsAllowedToDownloadData is set to FALSE\n");
            return false;
        }

        boolean online = false;
        try {

            if (context == null)
                context = QuadaRix.getAppContext();

            if (context != null) {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network activeNetwork = connManager.getActiveNetwork();
                    if (activeNetwork == null) {
                        return false;
                    }

                    NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(activeNetwork);

                    // Online only if the active network uses Wi-Fi, cellular, Ethernet or
                    // Bluetooth; any other transport leaves the result false.
                    if (networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))) {
                        online = true;
                    }
                } else {
                    final NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                    if (activeNetwork == null) {
                        return false;
                    }

                    if (activeNetwork.isConnected()) {
                        online = true;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception thrown during the check ends up here and leaves online false.
            MPDebugLog.LogE(TAG, "Failed network availability checking!");
        }

        return online;
    }

    static void setAllowedToDownload(final boolean bAllowedToDownload) {
        allowedToDownload = bAllowedToDownload;
    }
    
    static boolean isAllowedToDownload() { return allowedToDownload; }

}
