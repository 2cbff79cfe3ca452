/*
 * Removes the image named imageId from the loaded map style, or yields null without a style.
 */
package com.quadarix.mapbox.internal

internal suspend fun removeStyleImageCoroutine(
    renderer: MapRenderer,
    imageId: String
) = renderer.mapboxMap.style?.removeStyleImage(imageId)
