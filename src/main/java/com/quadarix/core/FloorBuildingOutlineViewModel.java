/*
 * Builds the map view model for a floor's outline. The anchor and geometry come from the floor,
 * the icon and base properties from the location, and the polygon styling from the display rule.
 * The marker is hidden, and the element is typed as an area at rotation 0 and z-index 0. A label
 * is set only when the rule shows labels at the given zoom and floor index, with the name and
 * external-id placeholders filled in.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.regex.Matcher;

final class FloorBuildingOutlineViewModel extends MPViewModel {

    //=============================================================================================
    // Constructors

    FloorBuildingOutlineViewModel( MPLocation location, MPDisplayRule displayRule, float zoom, int currentFloorIndex, MPFloor floor)
    {
        mId = "FLOORBUILDINGOUTLINE";
        mSource = "MIGeojson";

        Pair<Bitmap, String> icon = location.buildMarkerIcon();
        mImage = icon.first;

        mAnchor = floor.getPosition();

        geometry = floor.getGeometry();

        propertyData = new MPViewPropertyData(location.getProperties());
        propertyData.displayRuleId = displayRule.getId();
        propertyData.rotation = 0f;
        propertyData.markerVisible = false;
        propertyData.iconKey = icon.second; //icon key used to uniquely identify icons.
        propertyData.type = "area";
        propertyData.polygonVisible = displayRule.isPolygonVisible();
        // The outline's visibility follows the polygon flag; no separate outline setting is read.
        propertyData.outlineVisible = displayRule.isPolygonVisible();
        propertyData.polygonStrokeColor = displayRule.getPolygonStrokeColor();
        propertyData.polygonStrokeOpacity = displayRule.getPolygonStrokeOpacity();
        propertyData.polygonStrokeWidth = displayRule.getPolygonStrokeWidth();
        propertyData.polygonFillColor = displayRule.getPolygonFillColor();
        propertyData.polygonFillOpacity = displayRule.getPolygonFillOpacity();
        propertyData.zIndex = 0;

        if (displayRule.isLabelVisible() && displayRule.isLabelVisibleAtZoom(zoom, currentFloorIndex)) {
            String labelContent = displayRule.getLabel();
            if (labelContent != null) {
                // quoteReplacement keeps characters such as $ or \ in the name literal; a null
                // name empties the placeholder.
                propertyData.label = MPConstants.NAME_PLACEHOLDER.matcher(labelContent).
                                           replaceAll(Matcher.quoteReplacement(propertyData.name != null ? propertyData.name : "")); // 'Name'
                propertyData.label = MPConstants.EXTERNAL_ID_PLACEHOLDER.matcher(propertyData.label).
                                           replaceAll(Matcher.quoteReplacement((location.getExternalId() != null) ? location.getExternalId() : ""));
            }
        }
    }
}
