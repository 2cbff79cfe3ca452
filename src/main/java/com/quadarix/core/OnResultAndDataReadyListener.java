package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Delivers a result, or the error that kept it from being made.
 */
public interface OnResultAndDataReadyListener<T> {
    void onResult(T result, MIError error);
}
