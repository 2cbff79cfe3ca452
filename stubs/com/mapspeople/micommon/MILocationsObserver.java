// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.List;

public interface MILocationsObserver {

    void onLocationsUpdated(ArrayList<MILocation> locations, MILocationSource source);

    /**
     * locationIds are the ids of the removed locations.
     */
    void onLocationsDeleted(List<Integer> locationIds, MILocationSource source);
}
