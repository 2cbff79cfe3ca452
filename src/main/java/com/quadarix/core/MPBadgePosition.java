package com.quadarix.core;

import android.graphics.PointF;

/**
 * Where a badge sits on an icon, as a fraction of the icon's width (x) and height (y) from its top
 * left corner.
 */
public class MPBadgePosition {

    public static final MPBadgePosition topRight = new MPBadgePosition(1f, 0f);
    public static final MPBadgePosition bottomLeft = new MPBadgePosition(0f, 1f);

    private final PointF anchor;

    public MPBadgePosition(float x, float y) {
        this.anchor = new PointF(x, y);
    }

    public PointF getAnchor() {
        return anchor;
    }
}
