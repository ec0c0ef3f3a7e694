package com.calravik.retail.android.internal.store.http;

/**
 * Sends a request off the main thread and calls back on it.
 */
public interface SdkInfo {
    void execute(HttpRequest request, ResponseCallback callback);
}
