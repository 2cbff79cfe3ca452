package com.quadarix.core;

/**
 * The area of the SDK an analytics event belongs to.
 */
enum LogDomain {
    APP_LIFE_TIME,
    CONFIGURATION,
    DATASET_MANAGER,
    LIVE_DATA,
    MAP,
    SEARCH
}
