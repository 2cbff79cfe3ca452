package com.quadarix.core.errors;

/**
 * Thrown on SDK misuse, such as calls made before initialization or with invalid arguments.
 */
public class QuadaRixException extends RuntimeException {

    public QuadaRixException(String message) {
        super(message);
    }
}
