/*
 * Callback told that an operation has finished, reporting its outcome through a single MIError.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

public interface OnResultReadyListener {
    void onResultReady(MIError error);
}
