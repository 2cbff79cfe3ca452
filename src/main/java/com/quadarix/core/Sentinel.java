package com.quadarix.core;

/*
 * Marker interface.
 */
interface Sentinel
{
}
