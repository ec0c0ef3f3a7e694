/*
 * Uploads stored events in batches and, when a location is given, loads new geofence and beacon
 * triggers in the first request. startWith runs at most once per send interval, using the last
 * update time in settings, while uploadOldEvents uploads only when some event is older than that
 * interval. A processing flag guarded by a lock allows one run at a time. A run takes batches of
 * up to maxEventsPerBatch from pendingEvents; each success callback deletes the sent events and
 * sends the next batch. The run ends when no events remain or a request fails, and then the flag
 * is cleared and the DoneCallback is called.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.store.CampaignFetcher;
import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.EventStore;
import com.calravik.retail.android.internal.store.EventUploader;
import com.calravik.retail.android.internal.store.GeoStore;
import com.calravik.retail.android.internal.store.RegionStore;
import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class NotificationService
        implements EventUploader.UploadCallback, EventUploader.ResultCallback, Monitor {

    private final EventUploader eventSender;
    private final EventStore eventStore;

    private final GeoStore geofenceStore;
    private final RegionStore beaconStore;
    private final CampaignFetcher beaconProvider;

    private final Clock clock;

    private final int maxEventsPerBatch;
    private final int sendIntervalSeconds;

    private final Context context;

    /**
     * Events still to send in the current run; each batch is removed from this set as it goes out.
     */
    private Set<Event> pendingEvents;
    /**
     * Called when the run ends, either when pendingEvents is empty or on a failure.
     */
    private DoneCallback completionCallback;

    // Written only while holding lock
    private volatile boolean processing = false;
    private final Object lock = new Object();

    private final SettingsStore preferences;

    public NotificationService(GeoStore geofenceStore, RegionStore beaconStore,
                               CampaignFetcher beaconProvider,
                               EventStore eventStore, EventUploader eventSender, Clock clock,
                               SettingsStore preferences, Context context) {
        if (geofenceStore == null || beaconStore == null || beaconProvider == null
                || eventStore == null || eventSender == null
                || clock == null || preferences == null || context == null
                ) {
            throw new IllegalArgumentException();
        }

        this.geofenceStore = geofenceStore;
        this.beaconStore = beaconStore;
        this.beaconProvider = beaconProvider;

        this.eventStore = eventStore;
        this.eventSender = eventSender;
        this.clock = clock;
        this.preferences = preferences;

        // One hour, used both by the throttle in startWith and as the age cutoff in
        // uploadOldEvents.
        this.sendIntervalSeconds = 3600;
        this.maxEventsPerBatch = 100;
        this.context = context;
    }

    /**
     * A call during a run returns at once, and doneCallback is not called.
     */
    public void startWith(GeoLocation location, DoneCallback doneCallback) {
        if (processing) {
            return;
        }

        final long startTimestamp = clock.getCalendar().getTimeInMillis();
        Maybe<Long> lastUpdate = preferences.getLastUpdate();
        long lastUpdateTimestamp = lastUpdate.getOrDefault(Long.valueOf(0));

        // abs makes a last update in the future count as due as well. Example: with a last update
        // at 10:00, a call at 10:30 is skipped and one at 11:00:01 runs. An absent last update
        // reads as 0, so the first call runs.
        if (Math.abs(startTimestamp - lastUpdateTimestamp)
                > sendIntervalSeconds * 1000) {
            Maybe<Long> beaconNotificationVersion = preferences.getBeaconNotificationVersion();
            // Stamped before the request, so a failed load still waits another full interval.
            preferences.setLastUpdate(clock.getCalendar().getTimeInMillis());
            startWithLocation(location, beaconNotificationVersion, doneCallback);
        } else {
            doneCallback.onDone();
        }
    }

    public void uploadOldEvents(DoneCallback doneCallback) {
        final Set<Event> events = eventStore.getEvents();
        boolean hasOldEvent = false;
        Calendar calendar = clock.getCalendar();
        // The cutoff is one hour before now; a single event before it uploads the whole store, not
        // only the old events.
        final int secondsEarly = -1 * sendIntervalSeconds;
        calendar.add(Calendar.SECOND, secondsEarly);

        for (Event event : events) {
            Date date = event.getTime();
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            if (c.before(calendar)) {
                hasOldEvent = true;
                break;
            }
        }
        if (hasOldEvent) {
            uploadEvents(doneCallback);
        } else {
            doneCallback.onDone();
        }
    }

    public void uploadEvents(DoneCallback doneCallback) {
        final Set<Event> events = eventStore.getEvents();
        // beginProcessing returns true while a run is active, so this throws instead of waiting.
        if (beginProcessing()) {
            throw new RuntimeException("Already processing events");
        }
        startProcessing(events, null, null, doneCallback);
    }

    private void startWithLocation(GeoLocation location,
                                   Maybe<Long> beaconNotificationVersion, DoneCallback doneCallback) {
        Set<Event> events = eventStore.getEvents();
        if (beginProcessing()) {
            // Internal flow error
            throw new RuntimeException("Already processing events");
        }
        startProcessing(events, location, beaconNotificationVersion, doneCallback);
    }

    /**
     * A null location means a plain event upload; otherwise the first batch also loads triggers,
     * and the result arrives in the seven-argument onSuccess.
     */
    private void startProcessing(Set<Event> events, GeoLocation location,
                                 Maybe<Long> beaconNotificationVersion, DoneCallback doneCallback) {
        this.pendingEvents = events;
        this.completionCallback = doneCallback;

        Set<Event> batch = takeBatch();
        Maybe<String> apiKey = preferences.getApiKey();
        if (location == null) {
            eventSender.storeEvents(batch, this, apiKey);
        } else {
            eventSender.storeEventsAndLoadNotifications(batch, location, beaconNotificationVersion, this, apiKey,
                    beaconProvider.isSupported());
        }
    }

    private boolean beginProcessing() {
        synchronized (lock) {
            if (processing) {
                return true;
            }
            processing = true;
            return false;
        }
    }

    private void endProcessing() {
        synchronized (lock) {
            processing = false;
        }
    }

    /**
     * Later batches call takeEvents(0) directly, so notification_sent events are moved to the
     * front only in the first batch.
     */
    private void sendNextBatch() {
        if (!pendingEvents.isEmpty()) {
            Set<Event> batch = takeEvents(0);
            if (!batch.isEmpty()) {
                Maybe<String> apiKey = preferences.getApiKey();
                eventSender.storeEvents(batch, this, apiKey);
            }
        } else {
            endProcessing();
            completionCallback.onDone();
        }
    }


    /**
     * Two passes: first up to maxEventsPerBatch notification_sent events, then other events to
     * fill the rest. Example: with 150 pending, 30 of them notification_sent, the batch holds
     * those 30 plus 70 others, and 50 are left.
     */
    private Set<Event> takeBatch() {
        int sent = 0;
        Set<Event> batch = new HashSet<>(maxEventsPerBatch);
        Iterator<Event> iter = pendingEvents.iterator();
        while (sent < maxEventsPerBatch && iter.hasNext()) {
            Event event = iter.next();
            // notification_sent events go first
            if ("notification_sent".equals(event.getType())) {
                batch.add(event);
                iter.remove();
                sent++;
            }
        }

        if (sent < maxEventsPerBatch) {
            // then we send other events
            final Set<Event> events = takeEvents(sent);
            batch.addAll(events);
        }
        return batch;
    }

    /**
     * Moves events from pendingEvents in set iteration order until the batch reaches
     * maxEventsPerBatch; sent is the number already in the batch.
     */
    private Set<Event> takeEvents(int sent) {
        Set<Event> batch = new HashSet<>(maxEventsPerBatch);
        Iterator<Event> iter = pendingEvents.iterator();
        while (sent < maxEventsPerBatch && iter.hasNext()) {
            batch.add(iter.next());
            iter.remove();
            sent++;
        }
        return batch;
    }

    @Override
    public void onSuccess(Set<Event> events, List<Geofence> notifications,
                          Maybe<Integer> cooldownPeriodOverride, Maybe<List<Beacon>> beacons,
                          Maybe<Long> beaconNotificationVersion, Maybe<String> beaconUuid,
                          Maybe<String> apiKey) {
        Logger.debug(context, "Plot/BasicNotificationService", "Received %d notifications.",
                notifications.size());
        if (beaconUuid.isAbsent()) {
            Logger.debug(context, "Plot/BasicNotificationService", "No beacons loaded");
        } else {
            if (beacons.isAbsent()) {
                Logger.debug(context, "Plot/BasicNotificationService", "Beacon notifications are"
                        + " up-to-date.");
            } else {
                Logger.debug(context, "Plot/BasicNotificationService", "Received %d beacon"
                        + " notifications.", beacons.get().size());
            }
        }
        // Only the events acknowledged by this request are deleted from the store.
        eventStore.deleteEvents(events);

        // Geofences are deleted before the api key is compared, so a changed key leaves none
        // stored.
        geofenceStore.deleteAll(false);

        // only store the results if the api key has not changed meanwhile
        if (apiKey.equals(preferences.getApiKey())) {
            preferences.setCooldownPeriodOverride(cooldownPeriodOverride);
            preferences.setBeaconNotificationVersion(beaconNotificationVersion);
            preferences.setBeaconUuid(beaconUuid);
            geofenceStore.saveGeofences(notifications);
            for (Trigger notification : notifications) {
                Logger.debug(context, "Plot/BasicNotificationService", "Loaded %s", notification);
            }

            // An absent UUID clears the stored beacon regions; a present UUID with absent beacons
            // keeps the stored regions, which the log above calls up to date.
            if (beaconUuid.isAbsent()) {
                beaconStore.deleteAll(false);
            } else {
                if (!beacons.isAbsent()) {
                    beaconStore.deleteAll(false);
                    beaconStore.saveRegions(beacons.get());
                    for (Beacon beacon : beacons.get()) {
                        Logger.debug(context, "Plot/BasicNotificationService", "Loaded %s",
                                beacon);
                    }
                }
            }
        }
        sendNextBatch();
    }

    @Override
    public void onSuccess(Set<Event> events) {
        eventStore.deleteEvents(events);
        sendNextBatch();
    }

    @Override
    public void onFailure(Exception exception) {
        Logger.error(context, "Plot/BasicNotificationService", "Failed to send events", exception);
        endProcessing();
        completionCallback.onDone();
    }

    @Override
    public void onLoadFailure(Exception exception) {
        Logger.error(context, "Plot/BasicNotificationService", "Failed to send events and load notifications", exception);
        endProcessing();
        completionCallback.onDone();
    }

    /**
     * Clearing the last update time makes it read as 0, so the next startWith loads triggers at
     * once.
     */
    public void stop() {
        geofenceStore.deleteAll(true);
        beaconStore.deleteAll(true);
        eventStore.clear();
        preferences.clearLastUpdate();
        preferences.clearLastSync();
        preferences.clearLastMatchTime();
    }
}
