package com.calravik.retail.android.internal.store.http;

import java.util.List;
import java.util.Map;

/**
 * A server reply: status code, body (empty when there was none) and headers.
 */
public final class HttpResponse {
    private final int statusCode;
    private final String body;
    private final Map<String, List<String>> headers;

    public HttpResponse(int statusCode, String body, Map<String, List<String>> headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
