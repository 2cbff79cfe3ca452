package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.HashMap;

/**
 * Checks an API key against the solution gateway, the same endpoint the SDK resolves on start. A
 * 4xx answer means the key is not valid (error 100); any other answer, including no answer, is
 * not held against the key.
 */
final class MPApiKeyValidator {

    private MPApiKeyValidator() {
    }

    static void checkAPIKeyValidity(String apiKey, OnResultReadyListener listener) {
        HashMap<String, String> map = new HashMap<>(1);
        map.put("solutionId", apiKey);
        final String url = new MPUriTemplate("https://api.quadarix.com/{solutionId}/api").generate(map);
        NetworkManager.fetch(new ApiRequest.ApiRequestBuilder(url).build(), (ResponseListener) (request, result, statusCode, message) ->
                listener.onResultReady(statusCode >= 400 && statusCode < 500 ? new MIError(100, statusCode) : null));
    }
}
