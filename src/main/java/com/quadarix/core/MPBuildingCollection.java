/*
 * Holds a list of MPBuilding objects and answers key and spatial lookups over it. It keeps two
 * hash indexes, one by id and one by lowercased administrative id. The constructor and update both
 * rebuild these indexes through indexBuildings, after cleaning each building. The bounds queries
 * read each building's bounding box array as [west lng, south lat, east lng, north lat]. update
 * merges a newer collection into this one in place: it reuses existing building objects by id and
 * sets a state on each new, updated or dropped building.
 */
package com.quadarix.core;

import android.text.TextUtils;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * @hide
 */
public class MPBuildingCollection {

    /**
     * Stored as passed in, not copied, so update changes the caller's list, and getBuildings
     * returns a read-only view of this same list.
     */
    final List<MPBuilding> buildings;
    private final HashMap<String, MPBuilding> buildingsById;
    /**
     * Keys are administrative ids lowercased with Locale.ROOT, so the result does not depend on
     * the device locale; with duplicate keys, the building later in the list wins.
     */
    private final HashMap<String, MPBuilding> buildingsByAdminId;
    private final AtomicBoolean updating = new AtomicBoolean();

    MPBuildingCollection(final List<MPBuilding> buildings) {
        this.buildings = buildings;
        final int size = buildings.size();
        this.buildingsById = new HashMap<>(size);
        this.buildingsByAdminId = new HashMap<>(size);
        indexBuildings();
    }

    /**
     * Clears both maps before refilling them, so entries from a previous list disappear. It also
     * strips empty aliases and fields from each building on the way. When ids repeat, only the
     * last building with that key stays in its map.
     */
    private void indexBuildings() {
        final HashMap<String, MPBuilding> byId = this.buildingsById;
        final HashMap<String, MPBuilding> byAdminId = this.buildingsByAdminId;
        byId.clear();
        byAdminId.clear();
        for (MPBuilding building: buildings) {
            building.clearEmptyAliases();
            building.clearEmptyFields();
            byId.put(building.getId(), building);
            byAdminId.put(building.getAdministrativeId().toLowerCase(Locale.ROOT), building);
        }
    }

    /**
     * Returns the building whose polygon outline passes nearest to target, or null for a null
     * target or a null or empty list. It walks every ring of every building edge by edge, and the
     * smallest squared segment distance wins. Ties keep the earlier building because the test is
     * strict.
     */
    public static MPBuilding getBuildingClosestToCameraTarget(final MPLatLng target, final List<MPBuilding> buildings) {

        if (target != null && buildings != null && !buildings.isEmpty()) {
            double distanceToCenter = Double.MAX_VALUE;
            MPBuilding closest = null;

            final double cameraTargetLng = target.getLng();
            final double cameraTargetLat = target.getLat();
            for (MPBuilding building : new ArrayList<>(buildings)) {
                final double[][][] polygons = building.getCoordinates();

                for (double[][] ring : polygons) {
                    int length = ring.length;

                    // Starts from the last vertex and steps backwards, so each pass pairs vertex i
                    // with vertex i+1; a ring of n points yields n-1 segments.
                    double V[] = ring[length - 1];
                    double W[];

                    for (int i = length - 2; i >= 0; i--) {
                        W = ring[i];

                        final double tmpDist = MPFastSphericalUtils.getSquaredDistanceToLine(
                                cameraTargetLng, cameraTargetLat,
                                V[0], V[1],
                                W[0], W[1]
                        );

                        if (tmpDist < distanceToCenter) {
                            distanceToCenter = tmpDist;
                            closest = building;
                        }
                        V = W;
                    }
                }
            }
            return closest;
        }
        return null;
    }

    /**
     * Overlap area of two lat/lng boxes in squared degrees. Example: longitudes 0..4 and 2..6
     * overlap by 2 and latitudes 0..3 and 1..5 by 2, giving 4. Disjoint boxes give a negative
     * overlap and return 0, and boxes that only share an edge also give 0.
     */
    public static double intersectionArea(final MPLatLngBounds a, final MPLatLngBounds b) {
        final double x_overlap = Math.min(a.getNorthEast().getLng(), b.getNorthEast().getLng()) - Math.max(a.getSouthWest().getLng(), b.getSouthWest().getLng());
        final double y_overlap = Math.min(a.getNorthEast().getLat(), b.getNorthEast().getLat()) - Math.max(a.getSouthWest().getLat(), b.getSouthWest().getLat());

        if (x_overlap < 0 || y_overlap < 0) {
            return 0;
        } else {
            return (x_overlap * y_overlap);
        }
    }

    /**
     * Returns the first building in list order whose bounding box strictly contains the point, or
     * null if none does. A point exactly on an edge matches no building, and coordinates must be
     * non-null.
     */
    public MPBuilding getBuilding(final MPLatLng coordinates) {
        MPBuilding building = null;
        double latitude, longitude;
        latitude = coordinates.getLat();
        longitude = coordinates.getLng();

        for (MPBuilding temp : this.buildings) {
            double[] boundingBox = temp.getBoundingBoxAsArray();

            final double topBoundingBox = boundingBox[3];
            final double leftBoundingBox = boundingBox[2];
            final double bottomBoundingBox = boundingBox[1];
            final double rightBoundingBox = boundingBox[0];

            if ((latitude < topBoundingBox && latitude > bottomBoundingBox && longitude < leftBoundingBox && longitude > rightBoundingBox)) {
                building = temp;
                break;
            }
        }
        return building;
    }

    /**
     * Lowercases the argument the same way the keys were stored, so matching ignores case. Null or
     * empty input returns null without touching the map.
     */
    public MPBuilding getBuildingByAdminId(String adminId) {
        if (!TextUtils.isEmpty(adminId)) {
            return this.buildingsByAdminId.get(adminId.toLowerCase(Locale.ROOT));
        } else {
            return null;
        }
    }

    /**
     * Does not use an index map: it scans the list and compares ids ignoring case, so "ABC" finds
     * a building with id "abc". Null entries are skipped, and a null or empty id returns null.
     */
    public MPBuilding getBuildingById(String id) {
        if (buildings != null && !TextUtils.isEmpty(id)) {
            final int size = this.buildings.size();
            for (int i = 0; i < size; i++) {
                final MPBuilding building = this.buildings.get(i);
                if (building != null) {
                    final String buildingId = building.getId();
                    if (buildingId.equalsIgnoreCase(id)) {
                        return building;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Among buildings whose bounding box overlaps bounds, picks the one with an edge nearest the
     * center of bounds. Returns null when none overlap, and bounds must be non-null.
     */
    public MPBuilding getBuildingInBounds(final MPLatLngBounds bounds) {
        if (this.buildings == null) {
            return null;
        }

        double distanceToCenter = Double.MAX_VALUE;
        MPBuilding closest = null;

        double west = bounds.getSouthWest().getLng();
        double east = bounds.getNorthEast().getLng();
        double south = bounds.getSouthWest().getLat();
        double north = bounds.getNorthEast().getLat();

        double centerLng = (west + east) * 0.5;
        double centerLat = (south + north) * 0.5;

        for (MPBuilding building : this.buildings) {
            final double[] buildingBBox = building.getBoundingBoxAsArray();

            // Skips a building lying wholly east, west, north or south of bounds; the comparisons
            // are strict, so boxes that only touch still count as overlapping.
            if (east < buildingBBox[0] || west > buildingBBox[2] || north < buildingBBox[1] || south > buildingBBox[3]) {
                continue;
            }

            // The four calls measure the squared distance from the center to the building box's
            // south, east, north and west edges in turn. The minimum over all buildings decides,
            // and ties keep the earlier building.
            double tmpDist = MPFastSphericalUtils.getSquaredDistanceToLine(
                    centerLng, centerLat,
                    buildingBBox[0], buildingBBox[1],
                    buildingBBox[2], buildingBBox[1]
            );

            if (tmpDist < distanceToCenter) {
                distanceToCenter = tmpDist;
                closest = building;
            }
            tmpDist = MPFastSphericalUtils.getSquaredDistanceToLine(
                    centerLng, centerLat,
                    buildingBBox[2], buildingBBox[1],
                    buildingBBox[2], buildingBBox[3]
            );
            if (tmpDist < distanceToCenter) {
                distanceToCenter = tmpDist;
                closest = building;
            }
            tmpDist = MPFastSphericalUtils.getSquaredDistanceToLine(
                    centerLng, centerLat,
                    buildingBBox[0], buildingBBox[3],
                    buildingBBox[2], buildingBBox[3]
            );
            if (tmpDist < distanceToCenter) {
                distanceToCenter = tmpDist;
                closest = building;
            }
            tmpDist = MPFastSphericalUtils.getSquaredDistanceToLine(
                    centerLng, centerLat,
                    buildingBBox[0], buildingBBox[1],
                    buildingBBox[0], buildingBBox[3]
            );
            if (tmpDist < distanceToCenter) {
                distanceToCenter = tmpDist;
                closest = building;
            }
        }
        return closest;
    }

    public List<MPBuilding> getBuildings() {
        return Collections.unmodifiableList(this.buildings);
    }

    /**
     * Returns every building whose bounding box overlaps bounds, in list order, except that the
     * building with the largest overlap area is moved to index 0.
     */
    public List<MPBuilding> getBuildingsInBounds(final MPLatLngBounds bounds) {
        if (this.buildings == null) {
            return null;
        }

        final ArrayList<MPBuilding> inBounds = new ArrayList<>();

        final double west = bounds.getSouthWest().getLng();
        final double east = bounds.getNorthEast().getLng();
        final double south = bounds.getSouthWest().getLat();
        final double north = bounds.getNorthEast().getLat();

        double maxIntersectArea = 0;
        MPBuilding intersecting = null;
        for (MPBuilding building : this.buildings) {
            final double[] buildingBBox = building.getBoundingBoxAsArray();

            if (
                    east < buildingBBox[0] || west > buildingBBox[2] ||
                            north < buildingBBox[1] || south > buildingBBox[3]) {
                continue;
            }

            final double intersectArea = intersectionArea(buildingBBox, bounds);
            // The maximum starts at 0 and the test is >=, so the first overlapping building is
            // picked even with zero area, and a later building with an equal area replaces it.
            if (intersectArea >= maxIntersectArea) {
                intersecting = building;
                maxIntersectArea = intersectArea;
            }
            inBounds.add(building);
        }
        // Swaps only when the chosen building is not already first; indexOf gives -1 when nothing
        // overlapped. The swap puts the old first building into the chosen one's former slot: [A,
        // B, C] with C largest becomes [C, B, A].
        final int intersectingIndex = inBounds.indexOf(intersecting);
        if (intersectingIndex > 0 && inBounds.size() > 1) {
            Collections.swap(inBounds, 0, intersectingIndex);
        }
        return inBounds;
    }

    /**
     * Same overlap computation as the bounds overload, with the building box given as [west,
     * south, east, north].
     */
    public static double intersectionArea(final double[] bbox, final MPLatLngBounds bounds) {
        final double x_overlap = Math.min(bbox[2], bounds.getNorthEast().getLng()) - Math.max(bbox[0], bounds.getSouthWest().getLng());
        final double y_overlap = Math.min(bbox[3], bounds.getNorthEast().getLat()) - Math.max(bbox[1], bounds.getSouthWest().getLat());

        if (x_overlap < 0 || y_overlap < 0) {
            return 0;
        } else {
            return (x_overlap * y_overlap);
        }
    }

    /**
     * Walks the new list from last to first, so the rebuilt list ends up in reverse order of
     * collection.buildings. A building whose id is already indexed updates the existing object
     * through copyFrom and gets state 2. An unknown id adds the new object with state 1.
     */
    final void update(final MPBuildingCollection collection) {
        this.updating.set(true);

        final List<MPBuilding> newBuildings = collection.buildings;
        final int newSize = newBuildings.size();
        final HashMap<String, MPBuilding> existingMap = this.buildingsById;

        final ArrayList<MPBuilding> updatedBuildings = new ArrayList<>(newSize);
        for (int i = newSize; --i >= 0; ) {
            final MPBuilding b = newBuildings.get(i);
            MPBuilding existing;
            if ((existing = existingMap.get(b.getId())) != null) {
                existing.copyFrom(b);
                existing.setState(2);
                updatedBuildings.add(existing);
            } else {
                b.setState(1);
                updatedBuildings.add(b);
            }
        }
        // Afterwards the list holds only buildings missing from the new data; removeAll compares
        // with equals, and reused objects appear in both lists.
        this.buildings.removeAll(updatedBuildings);

        // set removed buildings state to "removed"
        if (!this.buildings.isEmpty()) {
            for (MPBuilding b : this.buildings) {
                b.setState(3);
            }
        }

        this.buildings.clear();
        this.buildings.addAll(updatedBuildings);

        // Must come after the list is replaced. The old id map was still being read as existingMap
        // above, so it could not be cleared any earlier.
        indexBuildings();

        this.updating.set(false);
    }

}
