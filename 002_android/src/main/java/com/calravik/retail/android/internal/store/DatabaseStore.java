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

    List<Timespan> getTimespans(String notificationId);
    List<CooldownGroup> getCooldownGroups(String notificationId);

    boolean isWithinTimespans(List<Timespan> timespans);

    /**
     * Deletes the timespans and cooldown groups of the ids, and with forgetEntered their entered
     * and dwelling records too. Works on a writable database handed in by the caller instead of
     * opening its own.
     */
    void deleteTriggers(boolean forgetEntered, List<String> ids,
            SQLiteDatabase writableDatabase);

    void saveEnteredIds(Set<String> notificationIds);
    Set<String> getEnteredIds();

    Set<String> takeExpiredDwellingIds();

    void updateDwelling(Set<? extends Trigger> triggers);
}
