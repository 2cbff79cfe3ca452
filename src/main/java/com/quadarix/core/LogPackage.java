/*
 * Batches LogEntry records with the SessionData and API key so they can be uploaded as one JSON
 * package. Entries are appended under a lock on the package. isFull reports true once the package
 * holds 2000 entries or is 60 seconds old, and setPackageEnd stamps the closing time.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

final class LogPackage {
    @SerializedName("entries")
    private final List<LogEntry>    entries     = new ArrayList<>(2000);
    @SerializedName("sessionData")
    private final SessionData       sessionData;
    @SerializedName("sessionId")
    private final String            sessionId;
    @SerializedName("packageEnd")
    private long                    packageEnd;
    @SerializedName("packageStart")
    private final long              packageStart;
    @SerializedName("apiKey")
    private final String            apiKey;

    LogPackage(SessionData sessionData, String quadaRixApiKey) {
        this.sessionData    = sessionData;
        // This sessionId is the creation time in milliseconds and is separate from the UUID held
        // in SessionData.
        this.sessionId      = String.valueOf(System.currentTimeMillis());
        this.packageStart   = System.currentTimeMillis();
        this.apiKey         = quadaRixApiKey;
    }

    final void addEntry(LogEntry entry) {
        synchronized (this) {
            entries.add(entry);
        }
    }

    final String getApiKey() { return apiKey; }
    final String getSessionId() { return sessionId; }
    final SessionData getSessionData() { return sessionData; }

    final boolean isFull() {
        return entries.size() >= 2000 ||
                (System.currentTimeMillis() - packageStart) >= 60000L;
    }

    final void setPackageEnd() {
        this.packageEnd = System.currentTimeMillis();
    }
}
