package com.quadarix.core;

import androidx.annotation.NonNull;

import java.util.function.Supplier;

/**
 * A key of SizeLimitedLruCache that can create its own value on a miss. Keys are equal when their
 * key strings are, so a fresh key finds the entry an earlier one stored.
 */
final class LruCacheKey<T> {

    private final String key;
    private final Supplier<T> factory;

    LruCacheKey(String key, Supplier<T> factory) {
        this.key = key;
        this.factory = factory;
    }

    final String getKey() {
        return key;
    }

    /**
     * Null when the value cannot be made, which LruCache treats as a miss.
     */
    final T createValue() {
        return factory.get();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LruCacheKey && key.equals(((LruCacheKey<?>) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return key;
    }
}
