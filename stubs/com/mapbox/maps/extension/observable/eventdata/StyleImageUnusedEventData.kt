// Stand-in for the map renderer's
// com.mapbox.maps.extension.observable.eventdata.StyleImageUnusedEventData (not obtainable here):
// names a style image that no layer uses any more.
package com.mapbox.maps.extension.observable.eventdata

class StyleImageUnusedEventData(val id: String)
