/*
 * One analytics log record. create sets the event and domain, addParameter adds key/value pairs,
 * and the log type and ISO-8601 creation date are filled at construction. Gson writes the event
 * under the key "name".
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

final class LogEntry {

    @SerializedName("name")
    private Event                   event;
    @SerializedName("domain")
    private LogDomain               domain;
    @SerializedName("parameters")
    private final HashMap<String, String> parameters = new HashMap<>();
    @SerializedName("logType")
    private EventType               logType = EventType.LOG_EVENT;
    @SerializedName("date")
    private String                  date = HttpDateUtils.currentIso8601();

    private LogEntry() {
    }

    static LogEntry create(LogDomain domain, Event event) {
        LogEntry entry = new LogEntry();
        entry.event = event;
        entry.domain = domain;
        return entry;
    }

    /**
     * Returns this so calls can be chained. A repeated key replaces the earlier value.
     */
    final LogEntry addParameter(final String paramKey, final String paramValue) {
        parameters.put(paramKey, paramValue);
        return this;
    }
}
