package com.quadarix.mapbox.converters

import com.mapbox.geojson.Point
import com.quadarix.core.models.MPLatLng

/**
 * A GeoJSON point as a latitude/longitude pair.
 */
internal fun Point.toMPLatLng(): MPLatLng = MPLatLng(latitude(), longitude())

/**
 * A latitude/longitude pair as a GeoJSON point; GeoJSON puts the longitude first.
 */
internal fun MPLatLng.toPoint(): Point = Point.fromLngLat(lng, lat)
