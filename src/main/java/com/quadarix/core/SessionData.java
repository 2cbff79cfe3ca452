/*
 * Describes the device and host app for analytics packages. The constructor captures fixed device
 * facts from Build and the context. startSession assigns a fresh UUID and an ISO-8601 start time,
 * and endSession stamps the end time. Until startSession runs, sessionId and the start date are
 * null, and calling it again starts a new session on the same object.
 */
package com.quadarix.core;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

final class SessionData {

    @SerializedName("sessionId")
    private String                      sessionId;
    @SerializedName("sessionStartDate")
    private String                      sessionStartDate;
    @SerializedName("sessionEnd")
    private String                      sessionEnd;
    @SerializedName("deviceModel")
    private final String                deviceModel;
    @SerializedName("deviceType")
    private final String                deviceType;
    @SerializedName("deviceOSVersion")
    private final String                deviceOSVersion;
    @SerializedName("deviceOS")
    private String                      deviceOS = "android";
    @SerializedName("deviceBrand")
    private final String                deviceBrand;
    @SerializedName("component")
    private final String                component;
    @SerializedName("componentVersion")
    private final String                componentVersion;
    @SerializedName("deviceUserAgent")
    private final String                deviceUserAgent = null;
    @SerializedName("hostApplicationName")
    private final String                hostApplicationName;

    SessionData(Context ctx) {
        component = "android SDK";
        componentVersion = MPSDKVersion.getSDKVersion();
        deviceModel = Build.MODEL;
        deviceBrand = Build.MANUFACTURER;
        // A large screen is reported as "tablet" and every other screen as "mobile".
        deviceType = FormatUtils.isLargeScreen(ctx) ? "tablet" : "mobile";
        // The OS version is the API level number, for example "34", not the release name.
        deviceOSVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
        hostApplicationName = ctx.getPackageName();
    }

    final void startSession() {
        sessionStartDate  = HttpDateUtils.currentIso8601();
        sessionId         = UUID.randomUUID().toString();
    }

    final void endSession() {
        sessionEnd = HttpDateUtils.currentIso8601();
    }
}
