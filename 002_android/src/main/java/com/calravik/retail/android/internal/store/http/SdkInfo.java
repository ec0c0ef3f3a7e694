package com.calravik.retail.android.internal.store.http;

/**
 * Sends a request off the main thread and calls back on it.
 */
public interface SdkInfo {
    void execute2(HttpRequest request, ResponseCallback callback);
}
