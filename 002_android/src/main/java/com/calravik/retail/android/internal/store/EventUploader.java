package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.Location2;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.List;
import java.util.Set;

/**
 * uploadTrigger sends events only. uploadTriggerWithCallback also sends a location, the opt-in
 * state and cached update and subscription values.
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
                List<Notification2> notifications,
                Maybe<Integer> geoIndexationInterval,
                Maybe<List<Beacon>> regionsToStore,
                Maybe<Long> newLastUpdate,
                Maybe<String> subscriptions,
                Maybe<String> country);

        void onFailure2(Exception e);
    }

    void uploadTrigger(Set<Event> events, ResultCallback resultCallback,
            Maybe<String> subscriptions);

    void uploadTriggerWithCallback(Set<Event> events,
            Location2 location,
            Maybe<Long> cachedLastUpdate,
            UploadCallback callback, Maybe<String> cachedSubscriptions,
            boolean optIn);
}
