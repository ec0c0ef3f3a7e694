/*
 * Receives the beacons found for one region, or an empty list when none were kept or ranging
 * failed.
 */
package com.calravik.retail.android.internal.store.beacon;

import java.util.List;

public interface BeaconCallback {
    void notify(List<BeaconData> beacons);
}
