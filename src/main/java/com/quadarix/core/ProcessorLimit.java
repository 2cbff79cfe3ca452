/*
 * Caches the available processor count, capped at 4; zero marks it as not yet read.
 */
package com.quadarix.core;

final class ProcessorLimit {

    private static int cachedCount = 0;

    static int getCount(){
        if(cachedCount == 0 ) {
            cachedCount = Math.min(4, Runtime.getRuntime().availableProcessors());
        }
        return cachedCount;
    }
}
