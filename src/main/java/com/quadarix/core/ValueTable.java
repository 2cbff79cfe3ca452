/*
 * Gson-mapped table of column names and string rows; getRow returns row i straight from the values
 * array.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

final class ValueTable {

    @SerializedName("properties")
    private String[]      properties;
    @SerializedName("values")
    private String[][]      values;

    public final String[] getProperties() {
        return this.properties;
    }

    public final String[] getRow( int i ) {
        return this.values[ i ];
    }
}
