package com.calravik.retail.android.internal.store;

import android.location.Location;

/**
 * The device's recent locations, for the movement checks that set the location interval.
 */
public interface ConfigStore {
    void addLocation(Location location);

    boolean hasEnoughLocations();

    double averageSpeed();

    /** True when all recent fixes agree, so the device stands still. */
    boolean isStalled();
}
