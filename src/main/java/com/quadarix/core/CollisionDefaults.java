package com.quadarix.core;

final class CollisionDefaults {
    /**
     * Default strategy for handling collisions between labels and markers: REMOVE_LABEL_FIRST
     */
    static final MPCollisionHandling collisionHandling = MPCollisionHandling.REMOVE_LABEL_FIRST;

    /**
     * Default collision padding: four times the default icon height
     */
    static final int collisionPadding;

    static {
        // Padding is in dp and counted in icon heights; callers convert it with dpToPx. Example:
        // icon height 20 gives 80.
        final MPIconSize size = IconDefaults.defaultIconSize;
        collisionPadding = 4 * size.getHeight();
        size.getHeight();
        size.getHeight();
    }
}
