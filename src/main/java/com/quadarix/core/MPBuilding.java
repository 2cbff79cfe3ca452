package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>A representation of a building. Buildings are given an AdministrativeID and contain an
 * unordered collection of floors, each identified by an index. A sorted list of the {@link MPFloor}
 * objects in this building is available via {@link #getFloors()}. Buildings also have a geometry
 * of geographic coordinates.
 * </p>
 * @see MPFloor
 */
public class MPBuilding implements MPEntity {

    // "MPEntity" data:
    /**
     * ID of the building.
     */
    @SerializedName("id")
    private String id;

    /**
     * Administrative ID.
     */
    @SerializedName("administrativeId")
    private String administrativeId;

    /**
     * The external Id of this building.
     */
    @SerializedName("externalId")
    private String externalId;

    /**
     * The AdministrativeId of the venue
     */
    @SerializedName("venueId")
    private String venueId;

    /**
     * The anchor point of this building
     */
    @SerializedName("anchor")
    private MPPoint anchor;

    /**
     * The building info.
     */
    @SerializedName("buildingInfo")
    private MPBuildingInfo buildingInfo;

    /**
     * The polygon geometry of this building.
     */
    @SerializedName("geometry")
    private MPPolygonGeometry geometry;

    /**
     * The floors.
     */
    @SerializedName("floors")
    private HashMap<Integer, MPFloor> floors;

    /**
     * The default floor
     */
    @SerializedName("defaultFloor")
    private Integer defaultFloor;

    /**
     * The address of the building.
     */
    @SerializedName("address")
    private String address;

    /**
     * The status of this building
     */
    @SerializedName("status")
    private Integer status;

    /**
     * Lazily derived from the geometry by getBounds.
     */
    private MPLatLngBounds bounds;

    /**
     * The building's search group index, set when the location service builds its groups.
     */
    int extraFlags;

    /**
     * Integer.MAX_VALUE means "not yet computed". It also doubles as the "undefined" value
     * returned by getDefaultFloorIndex.
     */
    private int initialFloorIndex = Integer.MAX_VALUE;

    /**
     * Cached by getLocation(String) and reset only by copyFrom.
     */
    MPLocation location;
    int tag;
    /**
     * Sorted copy of the floor values, built on first use by getFloors.
     */
    private ArrayList floorList;
    /**
     * Set once linkFloors has written this building's ID, index and administrative ID into every
     * floor.
     */
    private boolean floorsLinked;
    private HashMap<Integer, String> floorIndexNames;

    /**
     * <p>Creates a MPBuilding object</p>
     * @hide
     */
    MPBuilding() {
        // Only the low two bits of stateFlags hold the state. A new building starts in state 1.
        setState(1);
    }

    /**
     * Copies the data fields but keeps this building's id, externalId, address and status. The
     * floors map is shared by reference, not copied. Every cache is reset, so the next linkFloors
     * writes this building's id into the shared floors.
     */
    final void copyFrom(MPBuilding b) {
        this.administrativeId = b.administrativeId;
        this.venueId = b.venueId;
        this.anchor = b.anchor;
        this.buildingInfo = b.buildingInfo;
        this.geometry = b.geometry;
        this.floors = b.floors;

        this.defaultFloor = b.defaultFloor;
        this.initialFloorIndex = Integer.MAX_VALUE;

        this.bounds = null;
        this.location = null;
        this.floorList = null;
        this.floorsLinked = false;
        this.floorIndexNames = null;
    }

    final void resetState() {
        // Sets the state to 0 while keeping every bit above the low two.
        stateFlags &= ~3;
    }

    /**
     * Requires floors to be non-null. The work runs once until clearFloorCache or copyFrom resets
     * floorsLinked. After it, every floor knows its building and its own map key.
     */
    final HashMap<Integer, MPFloor> linkFloors() {
        if (!floorsLinked) {
            for (Map.Entry<Integer, MPFloor> entry : floors.entrySet()) {
                MPFloor floor = entry.getValue();
                int floorIndex = entry.getKey();

                floor.setBuildingId(this.id);
                floor.setFloorIndex(floorIndex);
                floor.setBuildingAdminID(administrativeId);
            }
            floorsLinked = true;
        }
        return floors;
    }

    final int getState() {
        // Always in the range 0 to 3.
        return (stateFlags & 3);
    }

    private int stateFlags;

    /**
     * Requires buildingInfo to be non-null. An empty array becomes null, matching the "null if no
     * aliases" contract of getAliases.
     */
    final void clearEmptyAliases() {
        // Remove aliases field if it's an empty array
        String[] aliases = buildingInfo.aliases;
        if (aliases != null && aliases.length == 0) {
            buildingInfo.aliases = null;
        }
    }

    @Override
    public boolean equals(Object that) {
        // Equality is by id alone, so this building's id must be non-null.
        if (that instanceof MPBuilding)
            return this.id.contentEquals(((MPBuilding) that).id);
        return false;
    }

    @Override
    public int hashCode() {
        return (id == null) ? 0 : id.hashCode();
    }

    /**
     * Requires buildingInfo to be non-null. An empty map becomes null, so getField sees "no
     * fields" either way.
     */
    final void clearEmptyFields() {
        // Remove fields field if it's an empty map.
        HashMap<String, MPDataField> fields = buildingInfo.fields;
        if (fields != null && fields.isEmpty()) {
            buildingInfo.fields = null;
        }
    }

    /**
     * Gets the address of the building.
     *
     * @return the address of the building. An empty string if not defined.
     */
    public String getAddress() {
        return (address == null) ? "" : address;
    }

    /**
     * Gets the administrative Id as set on the server.
     *
     * @return the administrative Id of the building
     */
    public String getAdministrativeId() {
        return administrativeId;
    }

    /**
     * Gets the aliases of this building.
     *
     * @return  All aliases of this building or null if no aliases is available.
     */
    public String[] getAliases() {
        return buildingInfo.getAliases();
    }

    /**
     * Gets the anchor point of the building.
     *
     * @return the anchor point of the building.
     */
    public MPPoint getAnchor() {
        return anchor;
    }

    /**
     * Gets the bounding box of the building.
     *
     * @return the bounding box of the building as an {@code array} of double values.
     */
    public double[] getBoundingBox() {
        return geometry.mBbox;
    }

    /**
     * Gets the bounding box of the building.
     *
     * @return A double array containing the bounding box of the building is returned.
     */
    public final double[] getBoundingBoxAsArray() {
        return geometry.mBbox;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MPLatLngBounds getBounds() {
        // The bounds are cached once computed. With no geometry, null is returned and nothing is
        // cached, so a later call tries again.
        if (bounds != null) {
            return bounds;
        } else if (geometry != null) {
            bounds = geometry.getLatLngBounds();
            return bounds;
        }
        return null;
    }

    /**
     * Gets the coordinates as an array of pointsets.
     * <p>There may be multiple pointsets if the building is split into several polygons.
     * </p>
     *
     * @return the coordinates of the building.
     */
    public double[][][] getCoordinates() {
        return geometry.mCoordinates;
    }

    /**
     * Gets the default floor object.
     *
     * @return the default floor object. <code>null</code> if no default floor is defined.
     * @see #getDefaultFloorIndex()
     */
    public MPFloor getDefaultFloor() {
        // Links the floors first, so the returned floor carries this building's IDs.
        return defaultFloor != null ? linkFloors().get(defaultFloor) : null;
    }

    /**
     * Gets the default floor index.
     *
     * @return the index of the default floor. Value returned is Integer.MAX_VALUE if not defined.
     * @see #getDefaultFloor()
     */
    public int getDefaultFloorIndex() {
        return defaultFloor != null ? defaultFloor : Integer.MAX_VALUE;
    }

    /**
     * Gets the externalId of the building.
     *
     * @return the external id of the building
     */
    public String getExternalId() {
        return externalId;
    }

    /**
     * Gets the field associated with the given name.
     * <p>This will return {@link MPDataField} for the given key - if defined.
     * </p>
     *
     * @param fieldName the name of the field
     * @return An instance of {@link MPDataField} associated with the given name, or <code>null</code> if no field exists with the given name.
     */
    public MPDataField getField(String fieldName) {
        MPDataField field = null;

        HashMap<String, MPDataField> fields = buildingInfo.fields;
        if (fields != null && fieldName != null) {
            field = fields.get(fieldName);
        }
        return field;
    }

    /**
     * Gets a MPFloor instance.
     *
     * @param zIndex the z-index of the floor.
     * @return the MPFloor instance that carries the given index.
     * @deprecated Use {@link #getFloorByIndex(int)} instead.
     */
    @Deprecated(since = "4.1.0")
    public MPFloor getFloorByZIndex(int zIndex) {
        return getFloorByIndex(zIndex);
    }

    /**
     * Gets a MPFloor instance.
     *
     * @param floorIndex the index of the floor.
     * @return the MPFloor instance that carries the given index.
     */
    public MPFloor getFloorByIndex(int floorIndex) {
        // Unlike getDefaultFloor and getFloors, this does not link floors. The returned floor may
        // not have its building fields set yet.
        return floors.get(floorIndex);
    }

    /**
     * Gets the number of floors defined in the building.
     *
     * @return the number of floors defined in the building.
     */
    public int getFloorCount() {
        return floors.size();
    }

    /**
     * Gets a list of all floors in the building, sorted.
     *
     * @return A List of MPFloor objects of all floors in the building
     */
    public List<MPFloor> getFloors() {
        // Floors are ordered by MPFloor.compareTo. Callers receive the cached list itself, not a
        // copy.
        if (floorList == null) {
                floorList = new ArrayList(linkFloors().values());
                Collections.sort(floorList, MPFloor::compareTo);
        }

        return floorList;
    }

    /**
     * Gets a HashMap where the keys are the floor indexes, and the value of each key is the floor's name.
     *
     * @return A HashMap where keys are the floor indexes and the value is the displayable name of each floor.
     */
    public HashMap<Integer, String> getFloorsIndexesNamesMap() {
        if (floorIndexNames == null) {
            HashMap<Integer, MPFloor> floors = linkFloors();
            floorIndexNames = new HashMap<>(floors.size());
            for (Map.Entry<Integer, MPFloor> entry : floors.entrySet()) {
                floorIndexNames.put(entry.getKey(), entry.getValue().getDisplayName());
            }
        }

        return floorIndexNames;
    }

    /**
     * Gets the geometry.
     *
     * @return the geometry of the building.
     */
    public MPPolygonGeometry getGeometry() {
        return geometry;
    }

    /**
     * Gets the Id of the building.
     *
     * @return the ID of the building.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the initial floor object.
     * The initial floor is the one to activate when a building is first displayed.
     *
     * @return A MPFloor object that will be activated when this building is first displayed.
     * @see #getInitialFloorIndex()
     * @see #getDefaultFloor()
     */
    public MPFloor getInitFloor() {
        // The fallback looks up map key 0, not the first floor in order. If no floor has index 0,
        // the result is null.
        int initFloorIndex = getInitialFloorIndex();
        MPFloor floor = getFloorByIndex(initFloorIndex);
        if (floor == null && !linkFloors().isEmpty()) {
            floor = linkFloors().get(0);
        }
        return floor;
    }

    /**
     * Gets the initial floor index.
     * The initial floor is the one to activate when a building is first displayed.
     *
     * @return An integer value representing the floor index of the floor that will be activated when this building is first displayed.
     * @see #getDefaultFloor()
     * @see #getInitFloor()
     * @deprecated Use getInitialFloorIndex() instead.
     */
    @Deprecated(since = "4.1.0")
    public int getInitFloorZIndex() {
        return getInitialFloorIndex();
    }

    /**
     * Gets the initial floor index.
     * The initial floor is the one to activate when a building is first displayed.
     * This is the default floor index if defined, otherwise the smallest non-negative floor index.
     *
     * @return The floor index of the floor that should be activated when a building is first displayed. The value returned is Integer.MAX_VALUE if not defined.
     * @see #getDefaultFloor()
     * @see #getInitFloor()
     */
    public int getInitialFloorIndex() {
        // Once computed, the value is kept until copyFrom. clearFloorCache does not reset it.
        if (initialFloorIndex != Integer.MAX_VALUE) {
            return initialFloorIndex;
        }
        int initialFloor = getDefaultFloorIndex();
        if (initialFloor != Integer.MAX_VALUE) {
            initialFloorIndex = initialFloor;
            return initialFloorIndex;
        }
        // Only non-negative indices are candidates. For example, keys {-1, 2, 5} give 2. Keys {-2,
        // -1} leave Integer.MAX_VALUE, which fails the check below.
        initialFloor = Integer.MAX_VALUE;
        for (int i : linkFloors().keySet()) {
            if (i >= 0 && i < initialFloor) {
                initialFloor = i;
            }
        }
        initialFloorIndex = initialFloor;
        Preconditions.checkArgument(initialFloorIndex != Integer.MAX_VALUE,
                                    new StringBuilder("Invalid value for the initial floor index: ").append(initialFloorIndex).toString());
        return initialFloorIndex;
    }

    /**
     * Gets the name of the building.
     *
     * @return the name of the building.
     */
    public String getName() {
        return buildingInfo.getName();
    }

    /**
     * @return Returns the building's anchor point as is necessary to fulfill the MPEntity interface
     */
    @Override
    public MPPoint getPosition() {
        return getAnchor();
    }

    /**
     * Gets the connected venueId of the building.
     *
     * @return the venue according to the Administrative ID
     */
    public String getVenueId() {
        return venueId;
    }

    /**
     * Checks if floor index exists.
     *
     *  @param zIndex the z-index.
     *  @return <code>true</code> if this building has the MPFloor instance with the given index.
     */
    public boolean hasFloorIndex(int zIndex) {
        return floors.get(zIndex) != null;
    }

    /**
     * Checks whether a point (lat/lng) is inside a buildings bounds.
     *
     * @param point A {@link MPPoint} object. If <code>null</code> then <code>false</code> is returned.
     * @return A boolean indicating if the point is within the bounds of the building.
     */
    public boolean isInside(MPPoint point) {
        return (geometry != null && point != null && geometry.isInside(point));
    }

    /**
     * Sets the anchor point.
     *
     * @param anchor the anchor point of the building.
     */
    public void setAnchor(MPPoint anchor) {
        this.anchor = anchor;
    }

    /**
     * @return Returns whether this MPEntity is of type MPPoint (vs polygon or unknown)
     */
    @Override
    public boolean isPoint() {
        return false;
    }

    /**
     * @hide
     */
    void setState(int state) {
        // Replaces the low two bits and keeps the rest. For example, stateFlags 6 (binary 110)
        // with setState(1) becomes 5 (binary 101).
        stateFlags = (state & 3) | (stateFlags & ~3);
    }

    /**
     * Creates, once, a location representing this building.
     *
     * @param venueId the venue to assign to the location.
     * @return the location of this building.
     */
    final MPLocation getLocation(String venueId) {
        // Built once only. The venueId from the first call is kept, and later calls with another
        // venue return the same location.
        if (location == null) {
            MPLocation.Builder builder = new MPLocation.Builder(id).setName(getName())
                    .setCategories(Collections.singletonList("building")).setExternalId(externalId).setVenue(venueId)
                    .setGeometry(geometry).setLocationType("building").setStatus(status).setFloorIndex(0);
            // The address, when set, is added as an extra alias
            String[] aliases = new String[0];
            if (getAliases() != null) {
                aliases = getAliases();
            }
            // A non-empty address goes after the existing aliases. For example, aliases {"A"} with
            // address "B" give {"A", "B"}.
            if (!getAddress().isEmpty()) {
                aliases = Arrays.copyOf(aliases, aliases.length + 1);
                aliases[aliases.length - 1] = getAddress();
            }
            builder.setAliases(aliases);
            location = builder.build();
        }
        return location;
    }

    /**
     * Drops the data derived from the building's geometry and floors; it is built again on use.
     */
    final void release() {
        if (geometry != null) {
            geometry.release();
        }
        bounds = null;
        clearFloorCache();
    }

    final void clearFloorCache() {
        // The cached list and map are cleared in place. Callers still holding them from getFloors
        // or getFloorsIndexesNamesMap will see them empty.
        ArrayList list = floorList;
        if (list != null) {
            list.clear();
            floorList = null;
        }
        floorsLinked = false;
        HashMap<Integer, String> names = floorIndexNames;
        if (names != null) {
            names.clear();
            floorIndexNames = null;
        }
    }

    /**
     * Provides a string representation of the {@link MPBuilding} object.
     *
     * @return a string representation of the {@link MPBuilding} object.
     * In developer mode this is a comprehensive string, otherwise it defaults to {@link super#toString()}
     */
    @Override
    public String toString() {
        if (MPDebugLog.isDeveloperMode()) {
            String buildingName = (buildingInfo != null) ? buildingInfo.getName() : "#No Name#";
            StringBuilder strBld = new StringBuilder();
            // Every index is followed by a comma, so keys 0, 1, 2 print as "0,1,2,". Requires
            // floors to be non-null.
            for (Integer floorIndex : floors.keySet()) {
                strBld.append(floorIndex);
                strBld.append(',');
            }
            String indexesString = strBld.toString();

            strBld = new StringBuilder("Building{administrativeId='").append(administrativeId)
                    .append('\'')
                    .append(". buildingName='").append(buildingName)
                    .append('\'')
                    .append(", defaultFloor='").append(defaultFloor)
                    .append('\'')
                    .append(", floorIndices='").append(indexesString)
                    .append('\'')
                    .append('}');

            return strBld.toString();
        }

        return super.toString();
    }

    /**
     * Build a {@link MPBuilding} object.
     *
     * @hide
     */
    protected static class Builder {
        private String administrativeId;
        private String buildingId;

        /**
         * Only id and administrative ID are set. Floors, geometry and building info stay null, so
         * any method that reads them needs those filled in first, for example by copyFrom, which
         * keeps this id.
         */
        public MPBuilding build() {
            MPBuilding building = new MPBuilding();

            building.id = buildingId;
            building.administrativeId = administrativeId;
            return building;
        }

        /**
         * <p>Sets the Administrative ID of the building.</p>
         *
         * @param id the administrativeId of the building to set.
         * @return the {@link Builder} instance of this class.
         */
        public Builder setAdministrativeId(String id) {
            this.administrativeId = id;
            return this;
        }

        /**
         * <p>Sets a unique identifier on the MPBuilding.</p>
         *
         * @param buildingId the unique identifier of the building
         * @return the {@link Builder} instance of this class.
         */
        public Builder setBuildingId(String buildingId) {
            this.buildingId = buildingId;
            return this;
        }
    }
}
