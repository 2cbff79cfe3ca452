package com.quadarix.core.errors;

/**
 * Named error codes. The numbers are the ones the SDK reports for the same failures elsewhere:
 * 11 is the loaders' generic code, 20 a call made in the wrong SDK state, 1015 the locations loader
 * and 8000 a failed network request.
 */
public enum MIErrorEnum {
    UNKNOWN_ERROR(11),
    SDK_NOT_INITIALIZED(20),
    DATALOADER_LOCATIONS_NETWORK_ERROR(1015),
    NETWORK_ERROR(8000);

    final int code;

    MIErrorEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
