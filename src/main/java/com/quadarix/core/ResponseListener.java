/*
 * Callback receiving the sent request, response body, status code and error message.
 */
package com.quadarix.core;

interface ResponseListener {
    void onResult( final ApiRequest request, final String result, final int statusCode, final String errorMessage );
}
