// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

import java.util.ArrayList;

/**
 * A provider of locations registered with MILocationService.
 */
public interface MILocationSource {

    int sourceId();

    void addLocationsObserver(MILocationsObserver observer);

    void removeLocationsObserver(MILocationsObserver observer);

    ArrayList<MILocation> getLocations();

    MILocationSourceStatus status();
}
