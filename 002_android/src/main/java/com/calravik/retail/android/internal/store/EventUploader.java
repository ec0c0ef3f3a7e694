package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.List;
import java.util.Set;

/**
 * storeEvents sends events only. storeEventsAndLoadNotifications also sends a location and the
 * stored beacon notification version, asks for beacons when loadBeacons is set, and loads the
 * notifications. Both authenticate with the api key.
 */
public interface EventUploader {
    interface ResultCallback {
        void onSuccess(Set<Event> sent);
        void onFailure(Exception e);
    }

    interface UploadCallback {
        /**
         * Optional values arrive as Maybe, so each may be absent and must be checked before it is
         * stored.
         */
        void onSuccess(Set<Event> sent,
                List<Geofence> notifications,
                Maybe<Integer> cooldownOverride,
                Maybe<List<Beacon>> beacons,
                Maybe<Long> beaconNotificationVersion,
                Maybe<String> beaconUuid,
                Maybe<String> apiKey);

        void onLoadFailure(Exception e);
    }

    void storeEvents(Set<Event> events, ResultCallback resultCallback,
            Maybe<String> apiKey);

    void storeEventsAndLoadNotifications(Set<Event> events,
            GeoLocation location,
            Maybe<Long> beaconNotificationVersion,
            UploadCallback callback, Maybe<String> apiKey,
            boolean loadBeacons);
}
