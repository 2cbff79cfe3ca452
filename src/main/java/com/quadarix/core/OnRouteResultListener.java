package com.quadarix.core;

import com.quadarix.core.errors.MIError;

public interface OnRouteResultListener {
    /**
     * Either route or error is null.
     */
    void onRouteResult(MPRoute route, MIError error);
}
