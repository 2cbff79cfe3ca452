/*
 * Maps content-type code 1 to "application/json"; any other code ends in a NullPointerException.
 */
package com.quadarix.core;

public final class ContentType {

    public static String getContentType( int type ) {
        switch( type ) {
            case 1:
                return "application/json";

            default:
                throw null;
        }
    }
}
