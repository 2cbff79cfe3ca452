package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.google.gson.annotations.SerializedName;

import java.util.function.Supplier;

/**
 * What the map provider draws for one location, cluster or point. Its Gson form is a GeoJSON
 * Feature: the id, the anchor point as geometry and the property data as properties. The icon
 * bitmaps and the location's own geometry are not part of it.
 */
public abstract class MPViewModel {

    /**
     * Label settings shared by every view model, set from the map config.
     */
    static Typeface sTypeface;
    static String sLabelColor;
    static boolean sShowHalo;
    static int sLabelTextSize = 10;

    @SerializedName("type")
    private final String featureType = "Feature";

    @SerializedName("id")
    String mId;

    @SerializedName("geometry")
    MPPoint mAnchor;

    @SerializedName("properties")
    MPViewPropertyData propertyData;

    transient String mSource;

    transient Bitmap mImage;

    transient MPGeometry geometry;

    transient boolean mIsSelected;

    /**
     * Fetches the 2D model image when asked; null when there is no 2D model.
     */
    transient Supplier<Bitmap> mModel2DImage;

    public String getId() {
        return mId;
    }

    /**
     * The key the icon image is registered under: the marker icon key, or the cluster icon hash.
     */
    public String getIconId() {
        return propertyData.iconKey != null ? propertyData.iconKey : propertyData.iconHash;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public Bitmap getModel2DImage() {
        return mModel2DImage != null ? mModel2DImage.get() : null;
    }

    public MPPoint getAnchor() {
        return mAnchor;
    }

    public MPGeometry getGeometry() {
        return geometry;
    }

    public MPViewPropertyData getPropertyData() {
        return propertyData;
    }

    public boolean isSelected() {
        return mIsSelected;
    }
}
