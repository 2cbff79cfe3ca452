package com.quadarix.core;

public interface OnLocationSelectedListener {
    /**
     * @return true when the selection is handled.
     */
    boolean onLocationSelected(MPLocation location);
}
