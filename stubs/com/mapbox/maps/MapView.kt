// Stand-in for the map renderer's com.mapbox.maps.MapView (not obtainable here): a plain view
// that owns the map. A touch that lifts near where it went down is a tap on the map.
package com.mapbox.maps

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class MapView(context: Context, mapInitOptions: MapInitOptions) : FrameLayout(context) {
    private val mapboxMap = MapboxMap(this, mapInitOptions.cameraOptions)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    fun getMapboxMap(): MapboxMap = mapboxMap

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP ->
                if (abs(event.x - downX) <= touchSlop && abs(event.y - downY) <= touchSlop) {
                    mapboxMap.onTap(ScreenCoordinate(event.x.toDouble(), event.y.toDouble()))
                }
        }
        return true
    }
}
