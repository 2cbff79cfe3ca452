/*
 * Builds the map view model for one location by merging the location's own properties with a
 * display rule and the device's pixel ratio and DPI. Each constructor copies the id, marker icon,
 * anchor and geometry. It then fills an MPViewPropertyData with visibility flags, polygon styling,
 * an optional 2D image model, a sort key and a label with the name and external id filled in. The
 * second constructor runs the first and then attaches extrusion and wall geometry. The third
 * repeats the same steps but forces marker, polygon and 2D model visible and skips most of the
 * display rule's visibility and zoom checks. BitmapCache is shared state: whether an icon or model
 * image is already cached decides which fields are filled now.
 */
package com.quadarix.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Pair;

import java.util.List;
import java.util.regex.Matcher;

public final class MPLocationViewModel extends MPViewModel {

    /**
     * Builds a view model whose visibility follows the display rule at the current zoom;
     * isSelected keeps the icon scaled even where the rule hides the icon at this zoom.
     */
    MPLocationViewModel(MPLocation location, MPDisplayRule displayRule, float devicePixelRatio, int deviceDPI, boolean isSelected) {

        this.mId = location.getLocationId();
        this.mSource = "MIGeojson";

        // buildMarkerIcon supplies both the bitmap and the string key it is cached under; the key
        // is reused for iconKey and for the iconLoaded check below.
        Pair<Bitmap, String> iconData = location.buildMarkerIcon();

        this.mImage = iconData.first;
        // The assert runs only when assertions are enabled; otherwise a location without
        // properties fails on the next line with a NullPointerException.
        assert (location.getProperties() != null);
        // An explicit anchor in the properties wins over the location's point; the anchor latitude
        // also feeds the 2D model scale below.
        if (location.getProperties().anchor != null) {
            this.mAnchor = location.getProperties().anchor;
        } else {
            this.mAnchor = location.getPoint();
        }
        this.geometry = location.getGeometry();
        this.mIsSelected = isSelected;

        // Property data starts from the location's properties, so its name field is already set
        // when the label placeholders are filled further down.
        this.propertyData = new MPViewPropertyData(location.getProperties());
        this.propertyData.displayRuleId = displayRule.getId();
        this.propertyData.visible = displayRule.isVisible();
        this.propertyData.iconKey = iconData.second;

        // 2D models / Image models
        if (!displayRule.getModel2DPath().isEmpty()) {
            // The zoom check is done once here; if the model is hidden at this zoom, no image
            // supplier, path or size is set.
            this.propertyData.model2DVisible = displayRule.isModel2DVisibleAtZoom(devicePixelRatio, deviceDPI);
            if (this.propertyData.model2DVisible) {
                this.propertyData.model2DActive = true;

                // The supplier defers loading the scaled bitmap until it is called, using the rule
                // and device values captured now.
                this.mModel2DImage = () -> BitmapCache.getInstance().getScaledBitmap(displayRule.getModel2DPath(), devicePixelRatio, deviceDPI);

                this.propertyData.model2DPath = displayRule.getModel2DPath();
                // Size, bearing and scale need the icon's dimensions, so they are only set once
                // the image is in BitmapCache.
                if (BitmapCache.getInstance().hasKey(this.propertyData.model2DPath)) {
                    this.propertyData.model2DWidthMeters = displayRule.getModel2DWidthMeters();
                    this.propertyData.model2DHeightMeters = displayRule.getModel2DHeightMeters();
                    this.propertyData.model2DBearing = displayRule.getModel2DBearing();

                    // Worked example: a 10 m tall model at latitude 0 with a 100 px tall icon on a
                    // density 2 screen gives 10 / (1 * 0.019 * 100) * 2 ≈ 10.53; at latitude 60
                    // the cosine halves the divisor and the scale doubles to about 21.05.
                    MPIconSize iconSize = BitmapCache.getInstance().getIconSize(displayRule.getModel2DPath());
                    // Scale the image so its height matches the model height in meters at the anchor's latitude
                    this.propertyData.model2DScale = displayRule.getModel2DHeightMeters() / (Math.cos(Math.toRadians(this.mAnchor.getLat())) * 0.019
                            * iconSize.getHeight()) * Resources.getSystem().getDisplayMetrics().density;

                    // When BitmapCache reports the image should be downscaled for this device, the
                    // scale is multiplied by 4 and 0.25 is joined onto the path key, so the
                    // example's 10.53 becomes about 42.1; both changes are made together.
                    if (BitmapCache.shouldDownscale(devicePixelRatio, deviceDPI, iconSize.getHeight(), iconSize.getWidth())) {
                        this.propertyData.model2DScale *= 4;
                        StringBuilder sb = new StringBuilder();
                        this.propertyData.model2DPath = PathJoiner.join(sb, this.propertyData.model2DPath, "0.25");
                    }
                }
            }
        }

        // iconLoaded reflects the cache only at construction time; an icon cached later shows up
        // only in a newly built view model.
        this.propertyData.iconLoaded = BitmapCache.getInstance().hasKey(iconData.second);
        this.propertyData.polygonVisibleAtZoom = displayRule.isPolygonVisibleAtZoom(devicePixelRatio, deviceDPI);
        this.propertyData.polygonVisible = displayRule.isPolygonVisible();
        // The marker counts as visible when either its icon or its label is visible; needsRefresh
        // below can still turn it off.
        this.propertyData.markerVisible = displayRule.isIconVisible() || displayRule.isLabelVisible();
        this.propertyData.polygonStrokeColor = displayRule.getPolygonStrokeColor();
        this.propertyData.polygonStrokeOpacity = displayRule.getPolygonStrokeOpacity().floatValue();
        this.propertyData.polygonStrokeWidth = displayRule.getPolygonStrokeWidth().floatValue();
        this.propertyData.polygonFillColor = displayRule.getPolygonFillColor();
        this.propertyData.polygonFillOpacity = displayRule.getPolygonFillOpacity().floatValue();
        this.propertyData.labelMaxWidth = displayRule.getLabelMaxWidth();

        if (location.getGeometry() != null) {
            // The key is the negated rounded area, so larger geometries get lower sort keys; an
            // area of 250.4 gives -250. Without geometry no sort key is set here.
            this.propertyData.sortKey = -Math.round(location.getGeometry().getArea());
        }

        // The icon is hidden by scale 0 when the rule hides it outright, or when it is hidden at
        // this zoom and the location is not selected.
        if (!displayRule.isIconVisible() || (!displayRule.isIconVisibleAtZoom(devicePixelRatio, deviceDPI) && !isSelected)) {
            this.propertyData.iconScale = 0;
        }

        // A location that needs refresh shows no marker even if the rule makes its icon or label
        // visible.
        if (location.needsRefresh) {
            this.propertyData.markerVisible = false;
        }

        if (displayRule.isLabelVisible() && displayRule.isLabelVisibleAtZoom(devicePixelRatio, deviceDPI)) {
            String label = displayRule.getLabel();
            if (label != null) {
                // quoteReplacement keeps $ and backslash in names and ids literal; a missing name
                // or external id turns its placeholder into an empty string.
                this.propertyData.label = MPConstants.NAME_PATTERN.matcher(label).replaceAll(Matcher.quoteReplacement(this.propertyData.name != null ? this.propertyData.name : ""));
                this.propertyData.label = MPConstants.EXTERNAL_ID_PATTERN.matcher(this.propertyData.label).replaceAll(Matcher.quoteReplacement(location.getExternalId() != null ? location.getExternalId() : ""));
                // The label is centered only when no icon shows beside it at this zoom; otherwise
                // it is left aligned.
                if (!displayRule.isIconVisibleAtZoom(devicePixelRatio, deviceDPI) && this.propertyData.iconScale == 0) {
                    this.propertyData.labelAlignment = "center";
                } else {
                    this.propertyData.labelAlignment = "left";
                }

                if (displayRule.getLabelMaxWidth() != null) {
                    // Wrapping uses the shared label text size and the rule's max width; without a
                    // max width wrappedLabel is not set.
                    this.propertyData.wrappedLabel = TextWrapper.wrapText(this.propertyData.label, sLabelTextSize, this.propertyData.labelMaxWidth);
                }
            }
        }
    }

    /**
     * Chains to the rule-driven constructor, then adds derived 3D geometry only if the solution
     * enables extrusions or walls and the rule shows them at this zoom.
     */
    MPLocationViewModel(MPLocation location, MPDisplayRule displayRule, float devicePixelRatio, int deviceDPI, boolean isSelected, List<MPDerivedGeometry> derivedGeometries) {
        this(location, displayRule, devicePixelRatio, deviceDPI, isSelected);

        // Nothing is added when the list is empty or no solution is loaded; the list itself must
        // not be null.
        if (!derivedGeometries.isEmpty() && QuadaRix.getSolution() != null) {
            if (!QuadaRix.getSolution().is3DExtrusionsEnabled() && !QuadaRix.getSolution().is3DWallsEnabled()) {
                return;
            }

            // Each matching geometry overwrites fields set by an earlier one of the same type, so
            // the last extrusion and the last wall in the list win; other geometry types are
            // ignored.
            for (MPDerivedGeometry derivedGeometry : derivedGeometries) {
                if (QuadaRix.getSolution().is3DExtrusionsEnabled() && derivedGeometry.geometryType.equals("extrusion") && displayRule.isExtrusionVisible() && displayRule.isExtrusionVisibleAtZoom(devicePixelRatio, deviceDPI)) {
                    this.propertyData.extrusionGeometry = derivedGeometry.geoJson;
                    this.propertyData.extrusionColor = displayRule.getExtrusionColor();
                    this.propertyData.extrusionHeight = displayRule.getExtrusionHeight().floatValue();

                } else if (QuadaRix.getSolution().is3DWallsEnabled() && derivedGeometry.geometryType.equals("wall") && displayRule.isWallVisible() && displayRule.isWallVisibleAtZoom(devicePixelRatio, deviceDPI)) {
                    this.propertyData.wallGeometry = derivedGeometry.geoJson;
                    this.propertyData.wallColor = displayRule.getWallColor();
                    this.propertyData.wallHeight = displayRule.getWallHeight().floatValue();
                }
            }
        }
    }

    /**
     * Builds a view model that is always selected and visible: marker, polygon and 2D model are
     * forced on, zoom checks are skipped except for label alignment, and needsRefresh is not
     * consulted.
     */
    MPLocationViewModel(MPLocation location, MPDisplayRule displayRule, float devicePixelRatio, int deviceDPI, List<MPDerivedGeometry> derivedGeometries) {

        this.mId = location.getLocationId();
        this.mSource = "MIGeojson";

        Pair<Bitmap, String> iconData = location.buildMarkerIcon();

        this.mImage = iconData.first;
        assert (location.getProperties() != null);
        if (location.getProperties().anchor != null) {
            this.mAnchor = location.getProperties().anchor;
        } else {
            this.mAnchor = location.getPoint();
        }
        this.geometry = location.getGeometry();
        this.mIsSelected = true;

        this.propertyData = new MPViewPropertyData(location.getProperties());
        this.propertyData.displayRuleId = displayRule.getId();
        this.propertyData.visible = true;
        this.propertyData.iconKey = iconData.second;

        // 2D models / Image models
        if (!displayRule.getModel2DPath().isEmpty()) {
            // Unlike the first constructor, the 2D model is shown regardless of the rule's zoom
            // visibility.
            this.propertyData.model2DVisible = true;
            this.propertyData.model2DActive = true;

            this.mModel2DImage = () -> BitmapCache.getInstance().getScaledBitmap(displayRule.getModel2DPath(), devicePixelRatio, deviceDPI);

            this.propertyData.model2DPath = displayRule.getModel2DPath();
            if (BitmapCache.getInstance().hasKey(this.propertyData.model2DPath)) {
                this.propertyData.model2DWidthMeters = displayRule.getModel2DWidthMeters();
                this.propertyData.model2DHeightMeters = displayRule.getModel2DHeightMeters();
                this.propertyData.model2DBearing = displayRule.getModel2DBearing();

                MPIconSize iconSize = BitmapCache.getInstance().getIconSize(displayRule.getModel2DPath());
                // Scale the image so its height matches the model height in meters at the anchor's latitude
                this.propertyData.model2DScale = displayRule.getModel2DHeightMeters() / (Math.cos(Math.toRadians(this.mAnchor.getLat())) * 0.019
                                        * iconSize.getHeight()) * Resources.getSystem().getDisplayMetrics().density;

                if (BitmapCache.shouldDownscale(devicePixelRatio, deviceDPI, iconSize.getHeight(), iconSize.getWidth())) {
                    this.propertyData.model2DScale *= 4;
                    StringBuilder sb = new StringBuilder();
                    this.propertyData.model2DPath = PathJoiner.join(sb, this.propertyData.model2DPath, "0.25");
                }
            }
        }

        this.propertyData.iconLoaded = BitmapCache.getInstance().hasKey(iconData.second);
        this.propertyData.polygonVisibleAtZoom = true;
        this.propertyData.polygonVisible = true;
        this.propertyData.markerVisible = true;
        this.propertyData.polygonStrokeColor = displayRule.getPolygonStrokeColor();
        this.propertyData.polygonStrokeOpacity = displayRule.getPolygonStrokeOpacity().floatValue();
        this.propertyData.polygonStrokeWidth = displayRule.getPolygonStrokeWidth().floatValue();
        this.propertyData.polygonFillColor = displayRule.getPolygonFillColor();;
        this.propertyData.polygonFillOpacity = displayRule.getPolygonFillOpacity().floatValue();
        this.propertyData.labelMaxWidth = displayRule.getLabelMaxWidth();

        if (location.getGeometry() != null) {
            this.propertyData.sortKey = -Math.round(location.getGeometry().getArea());
        }

        // The label is built whenever the rule has one, even if the rule hides labels.
        String label = displayRule.getLabel();
        if (label != null) {
            this.propertyData.label = MPConstants.NAME_PATTERN.matcher(label).replaceAll(Matcher.quoteReplacement(this.propertyData.name != null ? this.propertyData.name : ""));
            this.propertyData.label = MPConstants.EXTERNAL_ID_PATTERN.matcher(this.propertyData.label).replaceAll(Matcher.quoteReplacement(location.getExternalId() != null ? location.getExternalId() : ""));
            if (!displayRule.isIconVisibleAtZoom(devicePixelRatio, deviceDPI) && this.propertyData.iconScale == 0) {
                this.propertyData.labelAlignment = "center";
            } else {
                this.propertyData.labelAlignment = "left";
            }

            if (displayRule.getLabelMaxWidth() != null) {
                this.propertyData.wrappedLabel = TextWrapper.wrapText(this.propertyData.label, sLabelTextSize, this.propertyData.labelMaxWidth);
            }
        }

        if (!derivedGeometries.isEmpty() && QuadaRix.getSolution() != null) {
            if (!QuadaRix.getSolution().is3DExtrusionsEnabled() && !QuadaRix.getSolution().is3DWallsEnabled()) {
                return;
            }

            // Derived geometry is applied on feature flags and type alone; the rule's extrusion
            // and wall visibility is not checked here.
            for (MPDerivedGeometry derivedGeometry : derivedGeometries) {
                if (QuadaRix.getSolution().is3DExtrusionsEnabled() && derivedGeometry.geometryType.equals("extrusion")) {
                    this.propertyData.extrusionGeometry = derivedGeometry.geoJson;
                    this.propertyData.extrusionColor = displayRule.getExtrusionColor();
                    this.propertyData.extrusionHeight = displayRule.getExtrusionHeight().floatValue();

                } else if (QuadaRix.getSolution().is3DWallsEnabled() && derivedGeometry.geometryType.equals("wall")) {
                    this.propertyData.wallGeometry = derivedGeometry.geoJson;
                    this.propertyData.wallColor = displayRule.getWallColor();
                    this.propertyData.wallHeight = displayRule.getWallHeight().floatValue();
                }
            }
        }
    }
}
