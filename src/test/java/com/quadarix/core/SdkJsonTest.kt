/*
 * Parses one JSON location list through the SDK's MPJsonParser with LocationListTypeToken, wraps
 * it in LocationCollection, and checks what each geometry type yields as point, floor, bounds and
 * containment. The same list also shows that a location without locationType gets base type POI.
 * Separate inputs check that a "$1" in a name survives label rendering with the default display
 * rule, and that a venue with an empty styles list leaves the tile overlay without a map style.
 */
package com.quadarix.core

import com.mapbox.geojson.Feature
import com.mapbox.geojson.Polygon
import com.quadarix.core.models.MPLatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A location list read through the SDK's Gson setup, one location per geometry type. */
@RunWith(RobolectricTestRunner::class)
class SdkJsonTest {

    /**
     * Four locations: a point, the L-shaped polygon also used in the geometry tests, a two-part
     * multipolygon with an anchor and no locationType, and a LineString.
     */
    private val json = """[
        {"id":"desk","geometry":{"type":"Point","coordinates":[12.5,41.9]},"properties":{"name":"Desk","floor":"2","locationType":"poi"}},
        {"id":"room","geometry":{"type":"Polygon","coordinates":[[[10,45],[10.002,45],[10.002,45.001],[10.001,45.001],[10.001,45.002],[10,45.002],[10,45]]]},
         "properties":{"name":"Room","floor":"1","locationType":"room"}},
        {"id":"hall","geometry":{"type":"MultiPolygon","coordinates":[[[[10,45],[10.001,45],[10.001,45.001],[10,45.001],[10,45]]],
         [[[10.005,45],[10.006,45],[10.006,45.001],[10.005,45.001],[10.005,45]]]]},
         "properties":{"name":"Hall","floor":"0","anchor":{"type":"Point","coordinates":[10.0055,45.0005]}}},
        {"id":"path","geometry":{"type":"LineString","coordinates":[[10,45],[10.001,45]]},"properties":{"name":"Path"}}
    ]"""

    @Test
    fun locationsReadEachGeometryTypeWithItsPointAndBounds() {
        // The token supplies the generic List<MPLocation> type, which a plain class object cannot
        // express.
        val parsed: List<MPLocation> = MPJsonParser.parse(json, LocationListTypeToken().type)
        // associateBy keys by locationId, so a duplicate id would overwrite an earlier entry; the
        // size check at the end relies on the four ids being distinct.
        val byId = LocationCollection(parsed).addedLocations.associateBy { it.locationId }

        // GeoJSON positions are [lng, lat]; the floor comes from the properties.
        val desk = byId.getValue("desk")
        // The iType codes asserted here are 0 for a point, 4 for a polygon and 5 for a
        // multipolygon.
        assertEquals(0, (desk.geometry as MPPoint).iType)
        assertEquals(MPLatLng(41.9, 12.5), (desk.geometry as MPPoint).latLng)
        // The floor arrives as the string "2" and ends up as the point's third value, 2.0.
        assertEquals(MPPoint(41.9, 12.5, 2.0), desk.point)
        assertEquals(MPLocationBaseType.POI, desk.baseType)

        // Without an anchor a polygon's point is its outline's centroid.
        val room = byId.getValue("room")
        assertEquals(4, (room.geometry as MPPolygonGeometry).iType)
        // Area-weighted centroid: the L's rectangles weigh 2 and 1, with centres at 0.5 and 1.5
        // thousandths of a degree of latitude, giving (2 · 0.5 + 1 · 1.5) / 3 = 0.0025 / 3 above
        // 45.
        assertEquals(45.0 + 0.0025 / 3, room.point.lat, 1e-9)
        assertEquals(10.0 + 0.0025 / 3, room.point.lng, 1e-9)
        assertEquals(1, room.point.floorIndex)
        assertEquals(MPLatLng(45.0, 10.0), room.bounds.southWest)
        assertEquals(MPLatLng(45.002, 10.002), room.bounds.northEast)
        // This point lies in the L's notch: inside the bounds checked above but outside the
        // polygon.
        assertFalse(room.geometry.isInside(MPLatLng(45.0015, 10.0015)))
        val feature = Feature.fromJson(room.geometry.toGeoJSONFeature())
        // Round-trips through the GeoJSON feature; the second outline vertex comes back as [lng,
        // lat], matching the input.
        assertEquals(listOf(10.002, 45.0), (feature.geometry() as Polygon).coordinates()[0][1].coordinates())

        // The anchor in the properties wins over the computed position.
        val hall = byId.getValue("hall")
        assertEquals(5, (hall.geometry as MPMultiPolygonGeometry).iType)
        // The anchor [10.0055, 45.0005] becomes lat 45.0005, lng 10.0055, with floor 0 from the
        // properties.
        assertEquals(MPPoint(45.0005, 10.0055, 0.0), hall.point)
        assertEquals(MPLatLng(45.0, 10.0), hall.bounds.southWest)
        // The bounds span both parts, from 10.0 to 10.006 in longitude.
        assertEquals(MPLatLng(45.001, 10.006), hall.bounds.northEast)
        assertTrue(hall.geometry.isInside(MPLatLng(45.0005, 10.0055)))

        // A geometry type the SDK does not know leaves the location without a geometry.
        assertNull(byId.getValue("path").geometry)
        // Four entries means the LineString location is kept even though its geometry is null.
        assertEquals(4, byId.size)
    }

    @Test
    fun aLocationWithoutATypeIsReportedAsAPoi() {
        val parsed: List<MPLocation> = MPJsonParser.parse(json, LocationListTypeToken().type)
        val hall = LocationCollection(parsed).addedLocations.single { it.locationId == "hall" }
        assertEquals(MPLocationBaseType.POI, hall.baseType)
    }

    @Test
    fun aLabelKeepsADollarSignInTheLocationsName() {
        // In a raw string, $1 is not a template because a digit cannot start a name, so the name
        // holds a literal "$1".
        val shop = """[{"id":"shop","geometry":{"type":"Point","coordinates":[12.5,41.9]},"properties":{"name":"All for $1","floor":"0","locationType":"shop"}}]"""
        val parsed: List<MPLocation> = MPJsonParser.parse(shop, LocationListTypeToken().type)
        // The default rule labels a location with "{{name}}". Its icon cache goes where the SDK's load puts it.
        FileUtils.initialize(RuntimeEnvironment.getApplication())
        val model = MPLocationViewModel(LocationCollection(parsed).addedLocations.single(), DisplayRuleStore().defaultRule, 20f, 0, false)
        assertEquals("All for $1", model.propertyData.label)
    }

    @Test
    fun aVenueWithNoMapStylesShowsAFloorWithoutAStyle() {
        // A venue whose styles list is present but empty.
        val venue = MPJsonParser.parse("""{"id":"venue","styles":[]}""", MPVenue::class.java)
        val tiles = TileOverlayController("tiles", null).apply { setVenue(venue) }
        tiles.setFloor(1)
        // Setting a floor with no styles to choose from leaves mapStyle null instead of throwing.
        assertNull(tiles.mapStyle)
    }
}
