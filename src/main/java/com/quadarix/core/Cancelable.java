/*
 * Declares an empty interface with no methods, usable only as a type marker.
 */
package com.quadarix.core;

interface Cancelable {
}
