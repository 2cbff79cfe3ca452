package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * <b>INTERNAL USE</b><br>
 * Container class for holding the Bitmap with information about how to align it with the marker.
 */
final class MarkerIcon {

    /**
     * Null for icons made from a URL until getBitmap fills it.
     */
    private Bitmap bm;
    private PointF anchor;
    private MPAlign align;
    private String key = "";

    public MarkerIcon(final Bitmap bm, final MPAlign align) {
        this.bm = bm;
        this.align = align;
    }

    final MPAlign getAlign() {
        return this.align;
    }

    /**
     * A missing bitmap is looked up in BitmapCache by key on each call, and kept once a non-null
     * bitmap is found.
     */
    final Bitmap getBitmap() {

        if(this.bm == null) {
            this.bm = BitmapCache.getInstance().getBitmapPair(key).first;
        }

        return this.bm;
    }

    final PointF getAnchor() {
        return this.anchor;
    }

    final boolean hasAlign() {
        return (this.align != null);
    }

    final boolean hasAnchor() {
        return (this.anchor != null);
    }

    final void setAnchor(final PointF anchor) {
        this.anchor = anchor;
    }

    public MarkerIcon(final String URL, final PointF anchor) {
        this.key = URL;
        this.anchor = anchor;
    }
}
