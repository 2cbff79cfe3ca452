// Stand-in for the map renderer's com.mapbox.maps.plugin.animation.MapAnimationOptions (not
// obtainable here): how long a camera animation runs.
package com.mapbox.maps.plugin.animation

class MapAnimationOptions private constructor(val duration: Long?) {
    class Builder {
        private var duration: Long? = null

        fun duration(duration: Long): Builder = apply { this.duration = duration }
        fun build(): MapAnimationOptions = MapAnimationOptions(duration)
    }
}
