/*
 * An Android LruCache that weighs each entry with a supplied calculator and builds entries that
 * are missing from the key itself.
 */
package com.quadarix.core;

import android.util.LruCache;

final class SizeLimitedLruCache<T> extends LruCache<Object, T> {

    /**
     * Measures the size of each cached value.
     * @param <T> any type
     */
    interface SizeCalculator<T> {
        int measure(T val);
    }

    private final SizeCalculator<T> sizer;

    public SizeLimitedLruCache(int maxSize, SizeCalculator<T> calculator) {
        super(maxSize);
        this.sizer = calculator;
    }

    @Override
    protected final T create(Object event) {
        // On a miss the key must be an LruCacheKey, otherwise the cast throws ClassCastException.
        return ((LruCacheKey<T>) event).createValue();
    }

    @Override
    protected final int sizeOf(Object key, T value) {
        // These sizes are summed against maxSize, so maxSize uses the calculator's unit.
        return sizer.measure(value);
    }
}
