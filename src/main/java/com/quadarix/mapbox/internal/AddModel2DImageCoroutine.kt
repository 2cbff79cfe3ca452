/*
 * Adds the non-null bitmap to the loaded map style under the model's 2D image id, or yields null
 * when no style exists.
 */
package com.quadarix.mapbox.internal

import android.graphics.Bitmap
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.quadarix.core.MPViewModel

internal suspend fun addModel2DImageCoroutine(
    renderer: MapRenderer,
    model: MPViewModel,
    bitmap: Bitmap?
): Expected<String, None>? = renderer.mapboxMap.style?.addImage(model.propertyData.model2DImageId, bitmap!!)
