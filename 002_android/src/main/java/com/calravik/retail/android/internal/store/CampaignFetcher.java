package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.store.beacon.BeaconData;

import java.util.List;

/**
 * Finds the beacons in range of one region.
 */
public interface CampaignFetcher {
    interface Callback {
        void notify(List<BeaconData> beacons);
    }

    void loadBeacons(String regionId, Callback callback);

    boolean isSupported();
}
