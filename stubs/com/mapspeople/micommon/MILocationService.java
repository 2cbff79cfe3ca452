// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Searches the locations of the registered sources. A search reads the sources' current
 * locations, keeps those the query and filter accept, and returns their ids ordered by the
 * sources' sort order. A query's text is looked for in a location's aliases, text properties and
 * the names of its category groups.
 */
public class MILocationService {

    private ArrayList<MIGroup> groups = new ArrayList<>();
    private ArrayList<MILocationSource> sources = new ArrayList<>();

    private MILocationService() {
    }

    public static MILocationService create() {
        return new MILocationService();
    }

    public synchronized void setGroups(ArrayList<MIGroup> groups) {
        this.groups = new ArrayList<>(groups);
    }

    /**
     * Registering reads each source's locations once, as building the search index would; a
     * source that has not loaded its locations yet starts loading them then.
     */
    public synchronized void registerLocationSources(ArrayList<MILocationSource> sources) {
        this.sources = new ArrayList<>(sources);
        for (MILocationSource source : this.sources) {
            source.getLocations();
        }
    }

    public synchronized ArrayList<Integer> getLocations(MIQuery query, MIFilter filter) {
        ArrayList<MILocation> matches = new ArrayList<>();
        for (MILocationSource source : sources) {
            for (MILocation location : source.getLocations()) {
                if (accepts(filter, location) && matches(query, location) && !matches.contains(location)) {
                    matches.add(location);
                }
            }
        }
        matches.sort((a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
        ArrayList<Integer> ids = new ArrayList<>(matches.size());
        for (MILocation location : matches) {
            ids.add(location.id);
        }
        return ids;
    }

    private boolean matches(MIQuery query, MILocation location) {
        if (query == null || query.query == null || query.query.isEmpty()) {
            return true;
        }
        String text = query.query.toLowerCase(Locale.ROOT);
        ArrayList<String> values = new ArrayList<>(location.aliases);
        for (MITextProperty property : location.properties) {
            values.add(property.value);
        }
        for (MIGroup group : groups) {
            if (location.categories.contains(group.index)) {
                for (MITextProperty property : group.properties) {
                    values.add(property.value);
                }
            }
        }
        for (String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean accepts(MIFilter filter, MILocation location) {
        if (!location.statuses.contains(MILocationStatus.ACTIVE) || location.statuses.contains(MILocationStatus.FORCEINACTIVE)) {
            return false;
        }
        if (filter == null) {
            return location.statuses.contains(MILocationStatus.SEARCHABLE);
        }
        if (!filter.ignoreSearchableStatus && !location.statuses.contains(MILocationStatus.SEARCHABLE)) {
            return false;
        }
        if (filter.floorIndex != Integer.MAX_VALUE && location.floorIndex != filter.floorIndex) {
            return false;
        }
        return filter.bounds == null || (location.geometry != null && location.geometry.bounds != null && location.geometry.bounds.intersects(filter.bounds));
    }
}
