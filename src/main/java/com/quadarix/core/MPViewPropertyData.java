package com.quadarix.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * The data behind a view model's drawing: visibility, icon, label, polygon style, 2D model and 3D
 * extrusion/wall data. Its Gson form is the GeoJSON properties the renderer's layers read.
 */
@JsonAdapter(MPViewPropertyData.FeatureProperties.class)
public final class MPViewPropertyData {

    String name;
    String type;
    String displayRuleId;

    boolean visible;
    boolean selected;
    boolean fromGeoJson;
    boolean clustered;
    long area;

    boolean markerVisible;
    boolean iconLoaded;
    float iconScale = 1f;
    String iconKey;
    String iconHash;
    float rotation;
    int zIndex;

    String label;
    String wrappedLabel;
    String labelAlignment;
    Integer labelMaxWidth;

    boolean polygonVisible;
    boolean polygonVisibleAtZoom;
    boolean outlineVisible;
    String polygonStrokeColor;
    float polygonStrokeOpacity;
    float polygonStrokeWidth;
    String polygonFillColor;
    float polygonFillOpacity;
    long sortKey;

    boolean model2DVisible;
    boolean model2DActive;
    String model2DPath;
    double model2DWidthMeters;
    double model2DHeightMeters;
    double model2DBearing;
    double model2DScale;

    MPGeometry extrusionGeometry;
    String extrusionColor;
    float extrusionHeight;
    MPGeometry wallGeometry;
    String wallColor;
    float wallHeight;

    MPViewPropertyData(LocationDto properties) {
        this.name = properties.name;
        this.type = properties.locationType;
    }

    /**
     * A marker is drawn for clusters, GeoJSON points, and visible locations whose rule shows an
     * icon or a label.
     */
    public boolean hasMarker() {
        return clustered || fromGeoJson || (visible && markerVisible);
    }

    public boolean has2DModel() {
        return model2DActive && model2DVisible && model2DPath != null;
    }

    /**
     * 3D models are not drawn from view models.
     */
    public boolean has3DModel() {
        return false;
    }

    /**
     * The polygon is drawn when the rule shows it at this zoom, or as a building outline.
     */
    public boolean isPolygonVisible() {
        return polygonVisible && (polygonVisibleAtZoom || outlineVisible);
    }

    public String getFillColor() {
        return polygonFillColor;
    }

    public float getFillOpacity() {
        return polygonFillOpacity;
    }

    public String getStrokeColor() {
        return polygonStrokeColor;
    }

    public float getStrokeOpacity() {
        return polygonStrokeOpacity;
    }

    public float getStrokeWidth() {
        return polygonStrokeWidth;
    }

    public long getSortKey() {
        return sortKey;
    }

    /**
     * The style image key of the 2D model, which is its image path; null without a 2D model.
     */
    public String getModel2DImageId() {
        return has2DModel() ? model2DPath : null;
    }

    public MPGeometry getExtrusionGeometry() {
        return extrusionGeometry;
    }

    public String getExtrusionColor() {
        return extrusionColor;
    }

    public float getExtrusionHeight() {
        return extrusionHeight;
    }

    public MPGeometry getWallGeometry() {
        return wallGeometry;
    }

    public String getWallColor() {
        return wallColor;
    }

    public float getWallHeight() {
        return wallHeight;
    }

    /**
     * Writes the properties the poiLayer and model2DLayer read. A feature without a marker keeps
     * its icon transparent and its label empty, so only its 2D model shows.
     */
    static final class FeatureProperties implements JsonSerializer<MPViewPropertyData> {
        @Override
        public JsonElement serialize(MPViewPropertyData data, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject properties = new JsonObject();
            boolean marker = data.hasMarker();
            properties.addProperty("name", data.name);
            properties.addProperty("type", data.type);
            properties.addProperty("iconId", data.iconKey != null ? data.iconKey : data.iconHash);
            properties.addProperty("iconOpacity", marker && data.iconScale > 0 ? 1.0 : 0.0);
            properties.addProperty("label", marker ? (data.wrappedLabel != null ? data.wrappedLabel : data.label) : null);
            properties.addProperty("labelAnchor", data.labelAlignment != null ? data.labelAlignment : "center");
            properties.addProperty("sortKey", data.sortKey);
            if (data.has2DModel()) {
                properties.addProperty("model2DImageId", data.model2DPath);
                properties.addProperty("model2DBearing", data.model2DBearing);
                properties.addProperty("model2DScale", data.model2DScale);
            }
            return properties;
        }
    }
}
