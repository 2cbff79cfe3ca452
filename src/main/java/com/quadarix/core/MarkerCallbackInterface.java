package com.quadarix.core;

/**
 * Declares no methods.
 */
interface MarkerCallbackInterface {
}
