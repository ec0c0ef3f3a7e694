package com.calravik.retail.android.internal.store;

import android.location.Location;

/**
 * The device's recent locations, for the movement checks that set the location interval;
 * hasEnoughLocations, getSpeed and isStalled are other names for hasMinimumEntries, averageSpeed
 * and isConsistent.
 */
public interface ConfigStore {
    void addLocation(Location location);

    boolean hasMinimumEntries();

    double averageSpeed();

    /** True when all recent fixes agree, so the device stands still. */
    boolean isConsistent();

    default boolean hasEnoughLocations() {
        return hasMinimumEntries();
    }

    default double getSpeed() {
        return averageSpeed();
    }

    default boolean isStalled() {
        return isConsistent();
    }
}
