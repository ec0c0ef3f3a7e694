/*
 * Answers CampaignFetcher requests for beacons by checking platform support through BeaconSupport,
 * then forwarding the shared beacon manager's result list to the caller's callback.
 */
package com.calravik.retail.android.internal.store.beacon;

import android.content.Context;

import com.calravik.retail.android.internal.store.CampaignFetcher;

import java.util.Collections;
import java.util.List;

public class BeaconService implements CampaignFetcher {
    private final Context context;

    public BeaconService(Context context) {
        this.context = context;
    }

    @Override
    public final void loadBeacons(String regionId, final CampaignFetcher.Callback callback) {
        // The support check must come first because getBeaconManager throws IllegalStateException
        // when beacons are unsupported; callers get an empty list instead, delivered
        // synchronously.
        if (!isSupported()) {
            callback.notify(Collections.<BeaconData>emptyList());
            return;
        }

        BeaconSupport.getBeaconManager(context).loadBeacons(regionId, new BeaconCallback() {
            @Override public void notify(List<BeaconData> campaignData) {
                callback.notify(campaignData);
            }
        });
    }

    @Override public final boolean isSupported() {
        return BeaconSupport.isBeaconSupported(context);
    }
}
