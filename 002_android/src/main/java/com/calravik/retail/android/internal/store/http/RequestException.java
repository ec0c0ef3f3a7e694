/*
 * An unchecked exception for failed requests, carrying the server's message and error code
 * combined into one string.
 */
package com.calravik.retail.android.internal.store.http;

import com.calravik.retail.android.internal.util.Maybe;

/**
 * Any exception related to an incorrect request to the server.
 */
public class RequestException extends RuntimeException {
    public RequestException() {
    }

    public RequestException(Maybe<String> key, Maybe<String> errorStr) {
        this(buildMessage(key, errorStr));
    }

    private RequestException(String detailMessage) {
        super(detailMessage);
    }

    private static String buildMessage(Maybe<String> key, Maybe<String> errorStr) {
        // Example: an absent message with code 404 gives No message<404>.
        return (key.isAbsent() ? "No message" : key.get()) + "<" + (errorStr.isAbsent() ? "Unknown" : errorStr.get()) + ">";
    }
}
