// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A location as the search sees it. id is the location's numeric id (its display order); parentId
 * that of its building or venue; categories the group indexes it belongs to.
 */
public class MILocation {
    final int id;
    final int parentId;
    final List<String> aliases;
    final List<Integer> categories;
    final EnumSet<MILocationStatus> statuses;
    final MIBaseType baseType;
    final ArrayList<MITextProperty> properties;
    final MIGeometry geometry;
    final float floorIndex;
    final int poiType;
    final int sortOrder;
    final boolean hasBuilding;

    public MILocation(int id, int parentId, List<String> aliases, List<Integer> categories, EnumSet<MILocationStatus> statuses, MIBaseType baseType, ArrayList<MITextProperty> properties, MIGeometry geometry, float floorIndex, int poiType, int sortOrder, boolean hasBuilding) {
        this.id = id;
        this.parentId = parentId;
        this.aliases = aliases;
        this.categories = categories;
        this.statuses = statuses;
        this.baseType = baseType;
        this.properties = properties;
        this.geometry = geometry;
        this.floorIndex = floorIndex;
        this.poiType = poiType;
        this.sortOrder = sortOrder;
        this.hasBuilding = hasBuilding;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MILocation && ((MILocation) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
