/*
 * Bundles a point with a label and an integer index. The fields are package-visible and mutable.
 */
package com.quadarix.core;

final class LabeledPoint {

    String label;
    int index;
    MPPoint point;

    public LabeledPoint(String label, int index, MPPoint point) {
        this.label = label;
        this.index = index;
        this.point = point;
    }

}
