package com.quadarix.core.models;

/**
 * One map tile image. A tile with no data means there is no tile at that position.
 */
public class MPTile {

    public final int width;
    public final int height;
    public final byte[] data;

    public MPTile() {
        this(0, 0, null);
    }

    public MPTile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
