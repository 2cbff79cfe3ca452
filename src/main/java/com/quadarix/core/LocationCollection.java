/*
 * Tracks a set of locations by id, and on each update sorts the incoming list into added, updated
 * and deleted results. The id map rebuilt after each step is the state that the next update diffs
 * against. The three result lists hold only the last update's outcome. Every incoming location is
 * initialised before it is used.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class LocationCollection {
    private List<MPLocation> addedLocations = new ArrayList<>();

    private final ArrayList updatedLocations = new ArrayList<>();

    private final ArrayList deletedLocationIds= new ArrayList<>();

    private final HashMap<String, MPLocation> locationsIdMap = new HashMap<>();

    LocationCollection(){}

    /**
     * The given list is kept as the added list itself, so a later update clears and refills that
     * same list.
     */
    LocationCollection(List<MPLocation> locations){
        initializeLocations(locations);
        setAddedLocations(locations);
        rebuildIdMap();
    }

    private void setAddedLocations(List<MPLocation> locations){
        addedLocations = locations;
    }

    /**
     * Updated entries go in after added ones, so an id present in both ends up mapped to the
     * updated object.
     */
    private void rebuildIdMap(){
        locationsIdMap.clear();
        for(MPLocation location : addedLocations){
            locationsIdMap.put(location.getLocationId(), location);
        }

        for(MPLocation updatedLocation: (ArrayList<MPLocation>) updatedLocations){
            locationsIdMap.put(updatedLocation.getLocationId(), updatedLocation);
        }
    }

    @Override
    public final String toString() {
        return "LocationCollection{" +
                "mAddedLocations=" + addedLocations +
                ", mUpdatedLocations=" + updatedLocations +
                ", mDeletedLocations=" + deletedLocationIds +
                ", mLocationsIdMap=" + locationsIdMap +
                '}';
    }

    final void update(List<MPLocation> locations){

        // Resets the results so each call reports only its own diff.
        addedLocations.clear();
        deletedLocationIds.clear();
        updatedLocations.clear();

        initializeLocations(locations);

        // A known id updates the existing object in place through copyFrom, so references held
        // elsewhere see the new data; an unknown id is added as the incoming object.
        for(MPLocation location : locations){
            MPLocation currentLoc = locationsIdMap.get(location.getLocationId());
            if(currentLoc != null) {
                currentLoc.copyFrom(location);
                updatedLocations.add(currentLoc);
            }
            else {
                addedLocations.add(location);
            }
        }

        // An entry of the previous map counts as deleted when neither the incoming list nor the
        // added list contains it, as judged by MPLocation equality.
        for(MPLocation loc : locationsIdMap.values()){
            if(!locations.contains(loc) && !addedLocations.contains(loc))
                deletedLocationIds.add(loc.getLocationId());
        }

        // Rebuilds the map so the next update compares against this result.
        rebuildIdMap();
    }

    final List<MPLocation> getAddedLocations() {
        return addedLocations;
    }

    final List<MPLocation> getUpdatedLocations() {
        return updatedLocations;
    }

    final List<String> getDeletedLocationIds() {
        return deletedLocationIds;
    }

    private void initializeLocations(List<MPLocation> locations){
        // Initialize each location individually
        for (MPLocation location : locations) {
            location.initialize();
        }
    }

}
