/*
 * Immutable record of one route calculation. It holds the route result, its start and end points,
 * a timestamp, and the venue and building ids. All are set once in the constructor and read
 * through getters.
 */
package com.quadarix.core;

final class RouteRecord {

    private final MPRouteResult result;
    private final MPPoint from;
    private final MPPoint to;
    private final long timestamp;
    private final String venueId;
    private final String buildingId;

    /**
     * Each value is stored exactly as given, with no null checks or copying.
     */
    public RouteRecord( MPRouteResult result, MPPoint from, MPPoint to, long timestamp, String venueId, String buildingId ) {
        this.result = result;
        this.from = from;
        this.to = to;
        this.timestamp = timestamp;
        this.venueId = venueId;
        this.buildingId = buildingId;
    }

    public final MPPoint getFrom() {
        return from;
    }

    public final String getBuildingId() {
        return buildingId;
    }

    public final MPRouteResult getResult() {
        return result;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final MPPoint getTo() {
        return to;
    }

    public final String getVenueId() {
        return venueId;
    }
}
