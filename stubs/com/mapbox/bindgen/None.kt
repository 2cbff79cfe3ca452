// Stand-in for the map renderer's com.mapbox.bindgen.None (not obtainable here): the value of an
// Expected that carries no data.
package com.mapbox.bindgen

object None
