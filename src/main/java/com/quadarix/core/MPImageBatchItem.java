package com.quadarix.core;

import android.graphics.Bitmap;

/**
 * One image of a batch load and the status of its load (200 when it loaded).
 */
public class MPImageBatchItem {

    private final Bitmap bitmap;
    private final int status;

    MPImageBatchItem(Bitmap bitmap, int status) {
        this.bitmap = bitmap;
        this.status = status;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getStatus() {
        return status;
    }
}
