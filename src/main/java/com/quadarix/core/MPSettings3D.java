package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

public class MPSettings3D {

    @SerializedName( "extrusionOpacity" )
    private Float extrusionOpacity;

    @SerializedName( "wallOpacity" )
    private Float wallOpacity;

    MPSettings3D() {}

    /**
     * Falls back to full opacity (1) when no value was loaded or set. The public getter still
     * returns the raw value, which may be null.
     */
    final Float getExtrusionOpacityOrDefault(){
        return extrusionOpacity == null ? 1f : extrusionOpacity;
    }

    final Float getWallOpacityOrDefault(){
        return wallOpacity == null ? 1f : wallOpacity;
    }

    /**
     * Returns the 3D extrusion opacity value.
     * @return 3D extrusion opacity value.
     */
    public Float getExtrusionOpacity() {
        return extrusionOpacity;
    }

    /**
     * Returns the 3D wall opacity value.
     * @return the 3D wall opacity value.
     */
    public Float getWallOpacity() {
        return wallOpacity;
    }

    /**
     * Sets the opacity of all 3D extruded polygons to this value in QuadaRix apps.
     * @param extrusionOpacity the new value for 3D extrusion opacity.
     */
    public void setExtrusionOpacity( Float extrusionOpacity ) throws IllegalArgumentException {

        // Null is accepted and clears the value. Any other value must lie strictly between 0 and
        // 1, so both 0 and 1 throw.
        if( extrusionOpacity != null && ( extrusionOpacity >= 1 || extrusionOpacity <= 0 ) ){
            throw new IllegalArgumentException();
        }

        this.extrusionOpacity = extrusionOpacity;
    }

    /**
     * Sets the opacity of all 3D walls to this value in QuadaRix apps.
     * @param wallOpacity the new value for 3D wall opacity.
     */
    public void setWallOpacity( Float wallOpacity ) throws IllegalArgumentException {

        // Same rule as the extrusion setter: null clears the value, otherwise 0 < value < 1.
        if( wallOpacity != null && ( wallOpacity >= 1 || wallOpacity <= 0 ) ){
            throw new IllegalArgumentException();
        }
        this.wallOpacity = wallOpacity;
    }
}
