/*
 * Callback told when a data sync finishes, carrying an MIError value.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

public interface OnSyncDataReadyListener {
    void onSyncReady(MIError error);
}
