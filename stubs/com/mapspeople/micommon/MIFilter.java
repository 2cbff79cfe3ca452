// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

/**
 * Which locations a search keeps: those whose bounds meet the given bounds (null: anywhere), on
 * the given floor (Integer.MAX_VALUE: any floor), active, and searchable unless that status is
 * ignored.
 */
public class MIFilter {
    public MICoordinateBounds bounds;
    public int floorIndex = Integer.MAX_VALUE;
    public boolean ignoreSearchableStatus;

    public MIFilter() {
    }
}
