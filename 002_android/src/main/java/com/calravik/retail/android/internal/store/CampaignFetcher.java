package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.store.beacon.BeaconData;

import java.util.List;

/**
 * Finds the beacons in range of one region; fetch and isEnabled are other names for loadBeacons
 * and isSupported.
 */
public interface CampaignFetcher {
    interface Callback {
        void onCampaigns(List<BeaconData> campaigns);

        default void notify(List<BeaconData> campaigns) {
            onCampaigns(campaigns);
        }
    }

    void loadBeacons(String regionId, Callback callback);

    boolean isSupported();

    default void fetch(String regionId, Callback callback) {
        loadBeacons(regionId, callback);
    }

    default boolean isEnabled() {
        return isSupported();
    }
}
