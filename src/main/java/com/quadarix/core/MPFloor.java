package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;

/**
 * A floor of a building. The building sets the floor's index (its key in the building's floors),
 * building id and administrative id when it links its floors.
 */
public class MPFloor implements Comparable<MPFloor> {

    @SerializedName("id")
    private String floorId;

    @SerializedName("name")
    private String name;

    @SerializedName("geometry")
    private MPPolygonGeometry geometry;

    private transient int floorIndex;
    private transient String buildingId;
    private transient String buildingAdminId;

    public String getFloorId() {
        return floorId;
    }

    /**
     * The name shown for the floor, as in a floor selector.
     */
    public String getDisplayName() {
        return name;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    public MPPolygonGeometry getGeometry() {
        return geometry;
    }

    /**
     * The center of the floor's outline; null without one.
     */
    public MPPoint getPosition() {
        if (geometry == null || geometry.getPosition() == null) {
            return null;
        }
        MPPoint position = new MPPoint(geometry.getPosition());
        position.setFloorIndex(floorIndex);
        return position;
    }

    public String getBuildingId() {
        return buildingId;
    }

    final void setFloorIndex(int floorIndex) {
        this.floorIndex = floorIndex;
    }

    final void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    final void setBuildingAdminID(String buildingAdminId) {
        this.buildingAdminId = buildingAdminId;
    }

    /**
     * Floors sort by index, lowest first.
     */
    @Override
    public int compareTo(MPFloor other) {
        return Integer.compare(floorIndex, other.floorIndex);
    }

    /**
     * A location of type "floor" for this floor, in the given venue.
     */
    final MPLocation toLocation(String venueId) {
        MPLocation.Builder builder = new MPLocation.Builder(floorId)
                .setName(name)
                .setCategories(Collections.singletonList("floor"))
                .setVenue(venueId)
                .setBuilding(buildingAdminId)
                .setLocationType("floor")
                .setFloorIndex(floorIndex);
        if (geometry != null) {
            builder.setGeometry(geometry);
        }
        MPLocation location = builder.build();
        location.setPosition(location.getPoint());
        return location;
    }
}
