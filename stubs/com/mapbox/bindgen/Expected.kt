// Stand-in for the map renderer's result holder com.mapbox.bindgen.Expected (not obtainable
// here): either an error or a value.
package com.mapbox.bindgen

class Expected<E, V>(val error: E?, val value: V?)
