/*
 * Callback that receives one loaded Android bitmap alongside an MIError value.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import com.quadarix.core.errors.MIError;

public interface OnSingleImageLoadedListener {
    void onResult(Bitmap bitmap, MIError error);
}
