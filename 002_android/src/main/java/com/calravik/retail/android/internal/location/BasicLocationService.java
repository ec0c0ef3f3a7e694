/*
 * Runs one location cycle: a device location and a beacon list for the stored beacon UUID are both
 * requested, and the ResultCollector callback receives the two results together. With a location,
 * the point is cached, logged as a location_acquired event, and passed to the monitor and then to
 * the notification handler. Without one, old events are uploaded instead. Both paths end in the
 * same continuation, which records the sync time, schedules the next request through an alarm and
 * then runs the caller's action. The requestInProgress flag covers the whole cycle and is cleared
 * only once the next alarm is set.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.store.AlarmScheduler;
import com.calravik.retail.android.internal.store.CampaignFetcher;
import com.calravik.retail.android.internal.store.ClientInfo;
import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.ConfigStore;
import com.calravik.retail.android.internal.store.EventStore;
import com.calravik.retail.android.internal.store.LocationProvider;
import com.calravik.retail.android.internal.store.PendingIntentFactory;
import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.store.beacon.BeaconData;
import com.calravik.retail.android.internal.util.Action;
import com.calravik.retail.android.internal.util.ComponentNames;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BasicLocationService implements LocationUpdater {

    private final LocationProvider locationProvider;
    private final CampaignFetcher campaignFetcher;
    private final EventStore analytics;
    private final ClientInfo identity;
    private final Clock clock;
    private final AlarmScheduler alarmScheduler;
    private final PendingIntentFactory pendingIntents;
    private final ConfigStore locationCache;
    private final SettingsStore preferences;
    private final LocationSource intervalCalculator;
    private final Monitor monitor;
    private final NotificationHandler notificationHandler;
    private final Context context;

    /**
     * True from the start of a cycle until scheduleNextRequest. While it is true, requestUpdates
     * without force returns at once, so overlapping calls do not start a second location and
     * beacon request.
     */
    private boolean requestInProgress = false;

    public BasicLocationService(LocationProvider locationProvider, CampaignFetcher campaignFetcher, EventStore analytics,
                                ClientInfo identity, Clock clock, AlarmScheduler alarmScheduler,
                                PendingIntentFactory pendingIntents, ConfigStore locationCache,
                                SettingsStore preferences, LocationSource intervalCalculator,
                                Monitor monitor, NotificationHandler notificationHandler, Context context) {

        this.locationProvider = locationProvider;
        this.campaignFetcher = campaignFetcher;
        this.analytics = analytics;
        this.identity = identity;
        this.clock = clock;
        this.alarmScheduler = alarmScheduler;
        this.pendingIntents = pendingIntents;
        this.locationCache = locationCache;
        this.preferences = preferences;
        this.intervalCalculator = intervalCalculator;
        this.monitor = monitor;
        this.notificationHandler = notificationHandler;
        this.context = context;
    }

    @Override
    public void requestUpdates(Action action) {
        // This is the non-forced form, so it is ignored while a cycle is already running.
        requestUpdates(action, false);
    }

    @Override
    public void requestUpdates(final Action action, boolean force) {

        // With force set, a new cycle starts even if one is running. Both cycles then share this
        // flag, and whichever reaches scheduleNextRequest first clears it.
        if(requestInProgress && !force) {
            return;
        }

        requestInProgress = true;

        ResultCollector collector = new ResultCollector(new ResultCollector.ResultCallback() {
            @Override
            public void onResult(final Maybe<Location> locationResult, final List<BeaconData> beacons) {
                // continuation after all callbacks are done
                Action done = new Action() {
                    @Override
                    public void run() {
                        // handleLocation runs before the caller's action, so by the time action
                        // runs the last-sync time is stored and requestInProgress is cleared.
                        handleLocation(locationResult);
                        action.run();
                    }
                };

                // A present location goes through the monitor and notification path, and an absent
                // one only triggers the upload of old events. Both paths receive done, so the next
                // request is scheduled either way.
                if (!locationResult.isAbsent()) {
                    Location location = locationResult.get();
                    onLocationReceived(done, location, beacons);
                } else {
                    onLocationFailed(done);
                }
            }
        });

        // The two requests are started back to back. Neither result is handled on its own here:
        // the callback gets the location and the beacons together.
        acquireLocation(collector);
        fetchCampaigns(collector);
    }

    private void handleLocation(Maybe<Location> location) {

        // The last-sync time is the clock's calendar in epoch milliseconds. It is saved whether or
        // not a location was found.
        Calendar now = clock.getCalendar();
        preferences.setLastSync(now.getTimeInMillis());

        // The interval source gets the same Maybe, so a failed fix also gets a delay. With
        // LocationIntervalCalculator, a missing location always gives 600 seconds.
        scheduleNextRequest(intervalCalculator.getNextInterval(location));
    }

    private void fetchCampaigns(final ResultCollector collector){
        Maybe<String> beaconUuid = preferences.getBeaconUuid();
        // Without a stored beacon UUID, the beacon side is completed at once with an empty list,
        // so the collector still gets a beacon result and no fetch is made.
        if(beaconUuid.isAbsent()) {
            // no beacon UUID available; return empty set
            collector.setResults(Collections.<BeaconData>emptyList());
            return;
        }
        campaignFetcher.loadBeacons(beaconUuid.get(), new CampaignFetcher.Callback() {

            @Override
            public void notify(List<BeaconData> beacons) {
                collector.setResults(beacons);
            }
        });
    }

    private void acquireLocation(final ResultCollector collector) {
        locationProvider.requestLocation(new LocationProvider.LocationCallback() {
            @Override
            public void onLocation(Maybe<Location> location) {
                collector.setLocation(location);
            }
        });
    }

    private void onLocationFailed(final Action action) {

        Logger.debug(context, "Plot/BasicLocationService", "Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available.");

        // Even without a location, older stored events are uploaded first. done is called only
        // from the monitor's callback.
        monitor.uploadOldEvents(new Monitor.DoneCallback() {
            @Override
            public void onDone() {
                action.run();
            }
        });
    }

    private void onLocationReceived(final Action action, Location location, final List<BeaconData> beacons) {

        Logger.debug(context, "Plot/BasicLocationService", "Got location: %f,%f", location.getLatitude(), location.getLongitude());

        // Store the location for later movement checks
        locationCache.addLocation(location);

        // Output an event about the location
        Map<String, String> data = new HashMap<String, String>(1);
        // The event carries a single entry: latitude and longitude joined by a comma, so 52.37 and
        // 4.89 give "52.37,4.89".
        data.put("location", location.getLatitude() + "," + location.getLongitude());
        analytics.saveEvent(identity.randomId(), "location_acquired", clock.now(), data);

        final LocationWithAccuracy locationWithAccuracy;
        // Accuracy is carried along with the coordinates, so the monitor and the notification
        // handler also receive the fix's radius.
        locationWithAccuracy = new LocationWithAccuracy(location.getLatitude(), location.getLongitude(), location.getAccuracy());

        monitor.startWith(locationWithAccuracy, new Monitor.DoneCallback() {
            @Override
            public void onDone() {

                // Region events are handled only after the monitor reports done, and they receive
                // the beacon list from the same cycle. The continuation runs last.
                notificationHandler.onRegionEvents(locationWithAccuracy, beacons);
                action.run();
            }
        });
    }

    /**
     * Receives the result of getNextInterval. With LocationIntervalCalculator that value is a wait
     * in seconds, from 30 to 600.
     */
    private void scheduleNextRequest(double seconds) {

        // Rounded to whole seconds, so 120.4 becomes 120. The log
        // reports it as seconds.
        long nextLocationRequestSeconds = Math.round(seconds);
        Logger.debug(context, "Plot/BasicLocationService", "Next location will be requested in %d seconds.", nextLocationRequestSeconds);

        // Request the next location update

        String action = ComponentNames.qualify(context, "plot.internal.location_request");
        Intent nextLocationRequestIntent = new Intent(action, null, context, PlotBackgroundService.class);
        // The intent names the qualified location_request action and PlotBackgroundService, so
        // when the alarm fires, that service is started with that action.
        PendingIntent pendingIntent = pendingIntents.getServiceIntent(0, nextLocationRequestIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmScheduler.schedule(nextLocationRequestSeconds, pendingIntent);

        // This is cleared last, after the alarm is set, so a non-forced requestUpdates made from
        // the caller's action starts a new cycle.
        requestInProgress = false;
    }
}
