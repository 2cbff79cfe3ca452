package com.quadarix.core;

/**
 * The kind of a log entry.
 */
enum EventType {
    LOG_EVENT
}
