package com.quadarix.core;

import android.graphics.Bitmap;

import java.util.UUID;

/**
 * Map view for a GeoJSON point. Each instance gets a new random id.
 */
final class GeoJsonViewModel extends MPViewModel {
    /**
     * Package private constructor for the GeoJsonViewModel.
     *
     * @param point The point that the view will be placed in.
     * @param image The image that the view should have.
     */
    GeoJsonViewModel( MPPoint point, Bitmap image ) {
        super();
        mId = UUID.randomUUID ().toString ();
        mSource = "MIGeoJson";
        super.mImage = image;
        super.mAnchor = point;
        // Wraps an empty LocationDto. fromGeoJson marks the data as built from GeoJSON.
        propertyData = new MPViewPropertyData (new LocationDto ());
        propertyData.fromGeoJson = true;
        geometry = point;
    }
}
