/*
 * Finds the point on segment VW closest to P. All three points are converted to Web Mercator world
 * coordinates, P is projected onto the segment there, and the result is converted back to latitude
 * and longitude.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

final class SegmentProjector {

    static MPLatLng projectOntoSegment(MPLatLng p, MPLatLng v, MPLatLng w) {
        final MercatorProjection prj = new MercatorProjection();

        final WorldPoint p_p = prj.toWorldPoint(p);
        final WorldPoint v_p = prj.toWorldPoint(v);
        final WorldPoint w_p = prj.toWorldPoint(w);

        final double delta_x = w_p.x - v_p.x;
        final double delta_y = w_p.y - v_p.y;

        // Segment is just a point
        if (delta_x == 0 && delta_y == 0) {
            return v;
        }

        // Project P onto the vector VW
        final double numerator = ((p_p.y * delta_y) + ((p_p.x * delta_x) - (v_p.x * delta_x))) - (v_p.y * delta_y);
        double f = numerator / ((delta_y * delta_y) + (delta_x * delta_x));

        // Clamping keeps the result on the segment: below 0 gives V, and above 1 gives W.
        if (f < 0) {
            f = 0;
        } else if (f > 1) {
            f = 1;
        }

        final double gnx = v_p.x + (f * delta_x);
        final double gny = v_p.y + (f * delta_y);

        // Convert the world point back to latitude/longitude (inverse Web Mercator)
        final double lng = (gnx - 0.5) * 360.0;
        final double lat = 90.0 - Math.toDegrees(Math.atan(Math.exp(-(0.5 - gny) * 2 * Math.PI)) * 2.0);

        return new MPLatLng(lat, lng);
    }

}
