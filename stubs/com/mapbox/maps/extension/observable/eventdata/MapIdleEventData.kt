// Stand-in for the map renderer's com.mapbox.maps.extension.observable.eventdata.MapIdleEventData
// (not obtainable here): the map has settled after a change.
package com.mapbox.maps.extension.observable.eventdata

class MapIdleEventData
