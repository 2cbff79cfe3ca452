/*
 * Builds the map view model for a cluster marker from a representative location and its display
 * rule. Both constructors fill the same fields and property data, marking the data as a clustered
 * "cluster" type. The first makes its icon from the location's marker icon through createIcon; the
 * second takes a finished bitmap. A label is produced only when the rule allows labels at the
 * given zoom and count.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import java.util.regex.Matcher;

public final class MPClusterViewModel extends MPViewModel {

    MPClusterViewModel(MPLocation location, MPDisplayRule displayRule, float zoom, int count, int menuSize) {
        this.mId      = location.getLocationId();
        this.mSource  = "MIGeoJson";
        this.mImage   = createIcon(location.buildMarkerIcon().first, menuSize);
        this.mAnchor  = location.getPoint();
        this.geometry = location.getGeometry();

        // set property data
        this.propertyData = new MPViewPropertyData(location.getProperties());
        this.propertyData.displayRuleId = displayRule.getId();
        this.propertyData.selected = false;
        // The hash is computed from mImage, so the image has to be assigned before this line.
        this.propertyData.iconHash = BitmapCache.getInstance().computeHash(this.mImage);
        this.propertyData.type = "cluster";

        if (location.getGeometry() != null) {
            this.propertyData.area = Math.round(location.getGeometry().getArea());
        }
        this.propertyData.clustered = true;

        if (displayRule.isLabelVisible() && displayRule.isLabelVisibleAtZoom(zoom, count)) {
            String label = displayRule.getLabel();
            if (label != null) {
                // Fills the rule's label template: the name placeholder becomes the location name,
                // then the external id placeholder becomes the external id, using an empty string
                // when either is null. quoteReplacement makes $ and backslash in those values
                // literal instead of group references.
                this.propertyData.label = MPConstants.LABEL_NAME_PATTERN.matcher(label).replaceAll(Matcher.quoteReplacement((this.propertyData.name != null) ? this.propertyData.name : ""));
                this.propertyData.label = MPConstants.LABEL_EXTERNAL_ID_PATTERN.matcher(this.propertyData.label).replaceAll(Matcher.quoteReplacement((location.getExternalId() != null) ? location.getExternalId() : ""));
            }
        }
    }

    /**
     * Scales the base icon by 1.2 and then draws a badge with size; for example, a 40x30 icon
     * becomes 48x36 before badging. With no base icon it returns a 1x1 ARGB_8888 bitmap, so mImage
     * is not left null.
     */
    private Bitmap createIcon(Bitmap baseIcon, int size) {
        final float SCALE_BY = 1.2F; // Badge

        Bitmap icon = (baseIcon != null)
                ? BadgeBitmapRenderer.withBadge(BitmapUtils.scaleBitmap(baseIcon, baseIcon.getWidth(), baseIcon.getHeight(), (int) (baseIcon.getWidth() * SCALE_BY), (int) (baseIcon.getHeight() * SCALE_BY)), size)
                : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        return icon;
    }

    MPClusterViewModel(MPLocation location, MPDisplayRule displayRule, float zoom, int count, Bitmap mIcon) {
        this.mId      = location.getLocationId();
        this.mSource  = "MIGeoJson";
        this.mImage   = mIcon;
        this.mAnchor  = location.getPoint();
        this.geometry = location.getGeometry();

        // set property data
        this.propertyData = new MPViewPropertyData(location.getProperties());
        this.propertyData.displayRuleId = displayRule.getId();
        this.propertyData.selected = false;
        this.propertyData.iconHash = BitmapCache.getInstance().computeHash(this.mImage);
        this.propertyData.type = "cluster";

        if (location.getGeometry() != null) {
            this.propertyData.area = Math.round(location.getGeometry().getArea());
        }
        this.propertyData.clustered = true;

        if (displayRule.isLabelVisible() && displayRule.isLabelVisibleAtZoom(zoom, count)) {
            String label = displayRule.getLabel();
            if (label != null) {
                this.propertyData.label = MPConstants.LABEL_NAME_PATTERN.matcher(label).replaceAll(Matcher.quoteReplacement((this.propertyData.name != null) ? this.propertyData.name : ""));
                this.propertyData.label = MPConstants.LABEL_EXTERNAL_ID_PATTERN.matcher(this.propertyData.label).replaceAll(Matcher.quoteReplacement((location.getExternalId() != null) ? location.getExternalId() : ""));
            }
        }
    }
}
