package com.calravik.retail.android.internal.serialization;

/**
 * JSON that could not be written or read, with the JSON error as its cause.
 */
public final class SerializationException extends RuntimeException {

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
