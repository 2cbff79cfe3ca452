package com.quadarix.core

import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The SDK's geometry, bounds and distance rules. Expected values are worked out by hand:
 * areas from the closed form of a lat/lng rectangle on the sphere, R² · Δλ · (sin φn − sin φs) with
 * R = 6371009 m, and centroids of shapes made of rectangles.
 */
class SdkGeometryTest {

    /** A closed [lng, lat] ring around the rectangle west..east, south..north. */
    private fun box(w: Double, s: Double, e: Double, n: Double) =
        arrayOf(doubleArrayOf(w, s), doubleArrayOf(e, s), doubleArrayOf(e, n), doubleArrayOf(w, n), doubleArrayOf(w, s))

    /** An L: the rectangles lng 10..10.002 × lat 45..45.001 and lng 10..10.001 × lat 45.001..45.002. */
    private val lShape = arrayOf(
        doubleArrayOf(10.0, 45.0), doubleArrayOf(10.002, 45.0), doubleArrayOf(10.002, 45.001),
        doubleArrayOf(10.001, 45.001), doubleArrayOf(10.001, 45.002), doubleArrayOf(10.0, 45.002), doubleArrayOf(10.0, 45.0),
    )

    // Areas of the rectangles above, in m².
    private val lArea = 26228.3586 // 17485.6741 + 8742.6845
    private val smallBoxArea = 8742.8371 // lng 10.005..10.006 × lat 45..45.001

    @Test
    fun polygonComputesAreaCentroidAndContainsWithHoles() {
        val room = MPPolygonGeometry(arrayOf(box(10.0, 45.0, 10.002, 45.001), box(10.0005, 45.0002, 10.001, 45.0006)))
        // 17485.6741 m² outline less the 1748.5705 m² hole
        assertEquals(15737.1037, room.area, 0.001)
        assertTrue(room.isInside(MPLatLng(45.0008, 10.0015)))
        assertFalse("in the hole", room.isInside(MPLatLng(45.0004, 10.00075)))
        assertFalse(room.isInside(MPLatLng(45.002, 10.001)))

        val l = MPPolygonGeometry(arrayOf(lShape))
        assertEquals(lArea, l.area, 0.001)
        // Area-weighted: (2 · 0.5 + 1 · 1.5) / 3 = 0.8333 thousandths on both axes, not the mean of the vertices.
        assertEquals(45.0 + 0.0025 / 3, l.position.lat, 1e-9)
        assertEquals(10.0 + 0.0025 / 3, l.position.lng, 1e-9)
        assertEquals(l.position.lat, l.lat, 0.0)
        assertTrue(l.isInside(MPPoint(45.0015, 10.0005)))
        assertFalse("the L's notch lies within its bounds but outside it", l.isInside(MPLatLng(45.0015, 10.0015)))
        val bounds = l.latLngBounds
        assertEquals(MPLatLng(45.0, 10.0), bounds.southWest)
        assertEquals(MPLatLng(45.002, 10.002), bounds.northEast)
    }

    @Test
    fun multiPolygonSumsAreasAndTakesThePositionOfItsLargestPart() {
        val hall = MPJsonParser.parse(
            """{"type":"MultiPolygon","coordinates":[[[[10.005,45],[10.006,45],[10.006,45.001],[10.005,45.001],[10.005,45]]],
               [[[10,45],[10.002,45],[10.002,45.001],[10.001,45.001],[10.001,45.002],[10,45.002],[10,45]]]]}""",
            MPGeometry::class.java,
        ) as MPMultiPolygonGeometry
        assertEquals(lArea + smallBoxArea, hall.area, 0.001)
        assertEquals(45.0 + 0.0025 / 3, hall.position.lat, 1e-9)
        assertEquals(10.0 + 0.0025 / 3, hall.position.lng, 1e-9)
        assertTrue(hall.isInside(MPLatLng(45.0005, 10.0055)))
        assertFalse(hall.isInside(MPLatLng(45.0015, 10.0015)))
        // The size at a point is that of the part holding it, or the whole when none does.
        assertEquals(smallBoxArea, hall.getSizeAt(MPLatLng(45.0005, 10.0055)).toDouble(), 0.01)
        assertEquals(lArea, hall.getSizeAt(MPLatLng(45.0005, 10.0005)).toDouble(), 0.01)
        assertEquals(lArea + smallBoxArea, hall.getSizeAt(MPLatLng(45.0015, 10.0015)).toDouble(), 0.01)
        assertEquals(MPLatLng(45.0, 10.0), hall.latLngBounds.southWest)
        assertEquals(MPLatLng(45.002, 10.006), hall.latLngBounds.northEast)
    }

    @Test
    fun pointMeasuresGreatCircleDistanceAndFormatsForRouting() {
        val origin = MPPoint(0.0, 0.0)
        // R · π / 180 for one degree along a meridian, R · π / 2 for a quarter of the equator.
        assertEquals(111195.0837, origin.distanceTo(MPPoint(1.0, 0.0)), 0.001)
        assertEquals(10007557.5352, origin.distanceTo(MPPoint(0.0, 90.0)), 0.001)
        assertEquals(0.0, origin.area, 0.0)
        assertEquals("55.50000000,12.25000000,3", MPPoint(55.5, 12.25, 3.0).toCoordinateString())
    }

    @Test
    fun squaredDistanceToSegmentScalesLongitudeAndClampsToTheEnds() {
        // At latitude 60 a degree of longitude counts half: 2 degrees east of a meridian segment is 1.
        assertEquals(1.0, MPFastSphericalUtils.getSquaredDistanceToLine(2.0, 60.0, 0.0, 59.0, 0.0, 61.0), 1e-12)
        // Beyond the segment's end the distance is to that end: (3,0) to the segment (0,0)-(1,0) is 2.
        assertEquals(4.0, MPFastSphericalUtils.getSquaredDistanceToLine(3.0, 0.0, 0.0, 0.0, 1.0, 0.0), 1e-12)
        assertEquals(0.25, MPFastSphericalUtils.getSquaredDistanceToLine(0.5, 0.5, 0.0, 0.0, 1.0, 0.0), 1e-12)
    }

    @Test
    fun boundsGrowToHoldIncludedPointsAndContainTheirEdges() {
        val bounds = MPLatLngBounds.Builder()
            .include(MPLatLng(45.1, 10.2)).include(MPLatLng(44.9, 10.5)).include(MPLatLng(45.0, 10.1))
            .build()
        assertEquals(MPLatLng(44.9, 10.1), bounds.southWest)
        assertEquals(MPLatLng(45.1, 10.5), bounds.northEast)
        assertEquals(45.0, bounds.center.lat, 1e-12)
        assertEquals(10.3, bounds.center.lng, 1e-12)
        assertTrue(bounds.contains(MPLatLng(45.0, 10.3)))
        assertTrue("edges belong to the bounds", bounds.contains(MPLatLng(44.9, 10.5)))
        assertFalse(bounds.contains(MPLatLng(45.2, 10.3)))
        assertFalse(bounds.contains(MPLatLng(45.0, 10.0)))
        val one = MPLatLngBounds.Builder().include(MPLatLng(1.0, 2.0)).build()
        assertEquals(one.southWest, one.northEast)
        try {
            MPLatLngBounds.Builder().build()
            throw AssertionError("empty bounds built")
        } catch (expected: IllegalStateException) {
        }
    }
}
