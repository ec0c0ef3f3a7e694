package com.calravik.retail.android.internal.store;

import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.CooldownGroup;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.model.Trigger;

import java.util.List;
import java.util.Set;

/**
 * Shared by geoStore and regionStore in the container, so it must exist before either is built.
 */
public interface DatabaseStore {
    void saveGeofence(Geofence not);
    void saveRegion(Beacon beacon);

    List<Timespan> getStoredEvents(String notificationId);
    List<CooldownGroup> getVisits(String notificationId);

    boolean deleteEvents(List<Timespan> events);

    /**
     * Works on a writable database handed in by the caller instead of opening its own; the flag
     * selects the path for versions below 17.
     */
    void upgrade(boolean lowerThanVersion17, List<String> accountNames,
            SQLiteDatabase writableDatabase);

    void saveIds(Set<String> notificationIds);
    Set<String> getIds();

    Set<String> getPendingIds();

    void deleteRecords(Set<? extends Trigger> notificationIds);
}
