package com.quadarix.core;

/**
 * Marker interface with no methods; implementing it adds no contract.
 */
interface MapCallback {
}
