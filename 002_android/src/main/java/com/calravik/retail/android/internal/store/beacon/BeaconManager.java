package com.calravik.retail.android.internal.store.beacon;

/**
 * Ranges the beacons of one region and calls back with those in range.
 */
public interface BeaconManager {
    void loadBeacons(String regionId, BeaconCallback callback);
}
