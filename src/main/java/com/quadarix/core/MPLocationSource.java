package com.quadarix.core;

import java.util.List;

/**
 * A provider of locations. Observers are told when locations are added, changed or removed and
 * when the source's status changes. The source id also orders sources: lower ids sort first.
 */
public interface MPLocationSource {

    List<MPLocation> getLocations();

    void addLocationsObserver(MPLocationsObserver observer);

    void removeLocationsObserver(MPLocationsObserver observer);

    MPLocationSourceStatus getStatus();

    int getSourceId();

    void clearCache();

    void terminate();
}
