/*
 * Reports whether location is available and answers requests through a callback whose Maybe may
 * hold no location.
 */
package com.calravik.retail.android.internal.store;

import android.location.Location;

import com.calravik.retail.android.internal.util.Maybe;

public interface LocationProvider {
    boolean isAvailable();

    interface LocationCallback {
        void onLocation(Maybe<Location> loc);
    }

    void requestLocation(LocationCallback callback);
}
