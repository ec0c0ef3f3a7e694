package com.calravik.retail.android.internal.store;

import android.location.Location;

import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.List;
import java.util.Set;

/**
 * Geofences are Geofence records keyed by id; lookups and distance return Maybe, so absence
 * must be handled by callers.
 */
public interface GeoStore {
    void saveGeofences(List<Geofence> res);

    Maybe<Double> getDistanceTo(Location loc);

    Maybe<Geofence> getGeofence(String geofenceId);

    void setGeofenceOffered(String geofenceId, boolean offered);

    void deleteAll(boolean forgetEntered);

    void removeGeofence(String id);

    Set<Geofence> getGeofences(boolean includeEmpty);
}
