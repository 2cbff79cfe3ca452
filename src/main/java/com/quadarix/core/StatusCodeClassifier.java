/*
 * Groups a status code by its hundreds digit into 1 to 5, with 6 for everything else.
 */
package com.quadarix.core;

// CHECKSTYLE:OFF
final class StatusCodeClassifier {

    static int classify( int statusCode ) {
        final int category;

        // Integer division picks the class: 404 gives 4, 200 gives 2, while 42 or 600 give 6.
        switch( statusCode / 100 ) {
            case 1:
                category = 1;
                break;
            case 2:
                category = 2;
                break;
            case 3:
                category = 3;
                break;
            case 4:
                category = 4;
                break;
            case 5:
                category = 5;
                break;
            default:
                category = 6;
                break;
        }

        return category;
    }
}
