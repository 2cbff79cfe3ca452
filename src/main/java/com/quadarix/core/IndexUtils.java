package com.quadarix.core;

public final class IndexUtils {
    public static final int[] VALUES = new int[]{1, 2, 3, 4, 5, 6};

    // Converts a one-based value to a zero-based index; zero stands for null.
    public static int decrement(final int index) {
        if (index == 0) {
            throw null;
        }
        // Example: one-based 3 gives index 2.
        return index - 1;
    }
}
