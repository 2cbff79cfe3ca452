package com.quadarix.core;

import java.io.InputStream;

/**
 * Callback receiving the raw response of an executed {@link ApiRequest}.
 */
interface ResponseHandler {

    /**
     * @param apiRequest   The original request
     * @param stream       contains the response for the request. If null, an error may have occurred.
     * @param responseCode The HTTP response code.
     * @param lastModified A string describing the last modified HTTP date format.
     */
    void onResponse(final ApiRequest apiRequest, final InputStream stream, final int responseCode, final String lastModified);
}
