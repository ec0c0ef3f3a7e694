/*
 * Stores beacons by id: saves a list, marks one offered or not, looks one up as a Maybe, lists
 * all, or deletes all.
 */
package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.List;
import java.util.Set;

public interface RegionStore {
    void saveRegions(List<Beacon> res);

    void setRegionOffered(String id, boolean offered);

    Maybe<Beacon> getRegion(String id);

    void deleteAll(boolean forgetEntered);

    Set<Beacon> getAllRegions();
}
