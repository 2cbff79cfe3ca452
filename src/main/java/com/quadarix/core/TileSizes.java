package com.quadarix.core;

public final class TileSizes {
    /**
     * @return the tile size in pixels for the given size type (1, 2 or 3)
     */
    public static int tileSizeFor(int sizeType) {
        if (sizeType == 1) {
            return 256;
        }
        else if (sizeType == 2) {
            return 512;
        }
        else if (sizeType == 3) {
            return 1024;
        }
        // Any size type other than 1, 2 or 3 throws a NullPointerException.
        throw null;
    }
}
