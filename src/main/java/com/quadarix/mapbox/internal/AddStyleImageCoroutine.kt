/*
 * Adds the bitmap to the loaded map style under imageId, or yields null when no style exists.
 */
package com.quadarix.mapbox.internal

import android.graphics.Bitmap

internal suspend fun addStyleImageCoroutine(
    renderer: MapRenderer,
    imageId: String,
    bitmap: Bitmap
) = renderer.mapboxMap.style?.addImage(imageId, bitmap)
