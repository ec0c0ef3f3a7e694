package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.List;
import java.util.Set;

/**
 * Regions are keyed by string id; getRegion returns a Maybe, so callers must handle an unknown id.
 */
public interface RegionStore {
    void saveRegions(List<Beacon> res);

    void setRegionFlag(String id, boolean b);

    Maybe<Beacon> getRegion(String id);

    void setActive(boolean b);

    Set<Beacon> getAllRegions();
}
