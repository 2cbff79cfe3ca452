package com.quadarix.core;

/**
 * HTTP methods by the numbers ApiRequest uses: 1 GET, 2 POST, 3 DELETE.
 */
final class RequestMethod {

    static final int GET = 1;
    static final int POST = 2;
    static final int DELETE = 3;

    private RequestMethod() {
    }

    /**
     * Only POST must carry a body; DELETE may.
     */
    static boolean requiresBody(int method) {
        return method == POST;
    }

    static String nameOf(int method) {
        switch (method) {
            case POST:
                return "POST";
            case DELETE:
                return "DELETE";
            default:
                return "GET";
        }
    }
}
