package com.quadarix.core;

/**
 * What the renderer does when markers and labels overlap.
 */
public enum MPCollisionHandling {
    ALLOW_OVERLAP,
    REMOVE_ICON_AND_LABEL,
    REMOVE_LABEL_FIRST,
    REMOVE_ICON_FIRST
}
