package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Delivers a loaded value together with any error from loading.
 */
interface LoadCallback<T>
{
    /**
     * Called from GraphDataLoader
     * @param value data
     * @param miError error
     */
    void onResult(T value, MIError miError);
}
