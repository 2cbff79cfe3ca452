package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.Map;

/**
 * Receives the loaded images by URL.
 */
public interface OnMultipleImagesLoadedListener {
    void onResult(Map<String, MPImageBatchItem> images, MIError error);
}
