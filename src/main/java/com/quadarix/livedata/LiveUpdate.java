package com.quadarix.livedata;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A live value for one location and one domain type, as published on a topic or answered by the
 * state service: {"id": locationId, "domainType": "occupancy", "timestamp": ISO-8601 time,
 * "properties": {...}}. The properties each domain type carries are read by the property classes
 * (OccupancyProperty, AvailabilityProperty, PositionProperty, TemperatureProperty, CO2Property,
 * HumidityProperty, CountProperty).
 */
public class LiveUpdate {

    @SerializedName("id")
    private String id;

    @SerializedName("domainType")
    private String domainType;

    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("properties")
    private Map<String, Object> properties;

    LiveUpdate() {
    }

    /**
     * A position update for the device a CiscoDNA entry tracks.
     */
    LiveUpdate(CiscoDNAEntry entry) {
        this.id = entry.deviceId;
        this.domainType = "position";
        this.timestamp = entry.timestamp;
        this.properties = new HashMap<>(3);
        this.properties.put(PositionProperty.LATITUDE, entry.latitude);
        this.properties.put(PositionProperty.LONGITUDE, entry.longitude);
        this.properties.put(PositionProperty.FLOOR_INDEX, entry.floorIndex);
    }

    public String getId() {
        return id;
    }

    public String getDomainType() {
        return domainType;
    }

    /**
     * The time of the update in milliseconds since the epoch; 0 when it has none or it can't be read.
     */
    public long getLastModifiedTimestamp() {
        if (timestamp == null) {
            return 0;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.ROOT).parse(timestamp).getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }

    public Object getLiveValueForKey(String key) {
        return properties != null ? properties.get(key) : null;
    }

    public OccupancyProperty getOccupancyProperties() {
        return new OccupancyProperty(this);
    }

    public AvailabilityProperty getAvailabilityProperty() {
        return new AvailabilityProperty(this);
    }

    public PositionProperty getPositionProperty() {
        return new PositionProperty(this);
    }

    public TemperatureProperty getTemperatureProperty() {
        return new TemperatureProperty(this);
    }

    public CO2Property getCO2Property() {
        return new CO2Property(this);
    }

    public HumidityProperty getHumidityProperty() {
        return new HumidityProperty(this);
    }

    public CountProperty getCountProperty() {
        return new CountProperty(this);
    }

    /**
     * The numeric property under key, or 0 when it is missing.
     */
    final double numberValue(String key) {
        Object value = getLiveValueForKey(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }
}
