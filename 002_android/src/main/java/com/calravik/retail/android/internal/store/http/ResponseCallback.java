/*
 * Receives one HttpClient outcome: the response, or whichever response or exception exists.
 */
package com.calravik.retail.android.internal.store.http;

import com.calravik.retail.android.internal.util.Maybe;

public interface ResponseCallback {
    void onResponse(HttpResponse response);

    void onError(Maybe<HttpResponse> response, Maybe<Exception> error);
}
