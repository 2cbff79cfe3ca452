// Stand-in for the map renderer's
// com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData (not obtainable here): the
// camera has changed.
package com.mapbox.maps.extension.observable.eventdata

class CameraChangedEventData
