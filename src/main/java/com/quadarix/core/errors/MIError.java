package com.quadarix.core.errors;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * An error reported by the SDK. code tells what failed (10 initialization, 20 wrong SDK state,
 * 100 access denied, 1000-1044 a data loader, 3000s routing, 8000s network); status carries the
 * HTTP status when the error came from a response.
 */
public class MIError {

    public int code;

    public int status;

    public String message;

    /**
     * The errors this one wraps, as when several loaders failed during one synchronization.
     */
    public List<MIError> errors;

    public MIError(int code) {
        this.code = code;
    }

    public MIError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public MIError(int code, int status) {
        this.code = code;
        this.status = status;
    }

    public MIError(int code, String message, int status) {
        this.code = code;
        this.message = message;
        this.status = status;
    }

    public MIError(int code, List<MIError> errors) {
        this.code = code;
        this.errors = errors;
    }

    /**
     * A copy of the given error.
     */
    public MIError(MIError other) {
        this.code = other.code;
        this.status = other.status;
        this.message = other.message;
        this.errors = other.errors;
    }

    public MIError(MIErrorEnum error) {
        this(error.code);
    }

    public MIError(MIErrorEnum error, String message) {
        this(error.code, message);
    }

    @NonNull
    @Override
    public String toString() {
        return "MIError{code=" + code + ", status=" + status + ", message=" + message + "}";
    }
}
