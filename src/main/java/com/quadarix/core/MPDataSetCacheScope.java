/*
 * Each scope lists the resource group types that a dataSet cache covers, and each wider scope adds
 * one type to the scope before it.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.Arrays;

public enum MPDataSetCacheScope
{
    BASIC(MPUrlResourceGroupType.TYPE_JSON, MPUrlResourceGroupType.TYPE_IMAGES),
    DETAILED(MPUrlResourceGroupType.TYPE_JSON, MPUrlResourceGroupType.TYPE_IMAGES, MPUrlResourceGroupType.TYPE_EXT_IMAGES),
    FULL(MPUrlResourceGroupType.TYPE_JSON, MPUrlResourceGroupType.TYPE_IMAGES, MPUrlResourceGroupType.TYPE_EXT_IMAGES, MPUrlResourceGroupType.TYPE_TILES);

    private final ArrayList<MPUrlResourceGroupType> types = new ArrayList<MPUrlResourceGroupType>(3);

    MPDataSetCacheScope( MPUrlResourceGroupType... types )
    {
        this.types.addAll(Arrays.asList(types));
    }

    /**
     * True only for FULL, the one scope that lists TYPE_TILES.
     */
    public boolean hasTiles()
    {
        return typeIsIncluded(MPUrlResourceGroupType.TYPE_TILES);
    }

    /**
     * Does a linear search of this scope's type list.
     */
    public boolean typeIsIncluded( MPUrlResourceGroupType type )
    {
        return types.contains(type);
    }
}
