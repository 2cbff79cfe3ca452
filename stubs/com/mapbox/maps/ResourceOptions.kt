// Stand-in for the map renderer's com.mapbox.maps.ResourceOptions (not obtainable here): the
// access token the renderer would present to its tile servers.
package com.mapbox.maps

class ResourceOptions private constructor(val accessToken: String) {
    class Builder {
        private var accessToken: String = ""

        fun accessToken(accessToken: String): Builder = apply { this.accessToken = accessToken }
        fun build(): ResourceOptions = ResourceOptions(accessToken)
    }
}
