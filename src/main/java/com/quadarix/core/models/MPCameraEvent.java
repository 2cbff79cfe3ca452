package com.quadarix.core.models;

/**
 * Camera changes reported by the map provider. FINISHED ends an animation started by the SDK.
 */
public enum MPCameraEvent {
    MOVE_STARTED_GESTURE,
    MOVE_STARTED_API_ANIMATION,
    MOVE_STARTED_DEVELOPER_ANIMATION,
    ON_MOVE,
    MOVE_CANCELLED,
    IDLE,
    FINISHED
}
