/*
 * Decides which geofence and beacon triggers fire for a location fix and a list of seen beacons,
 * then shows them or offers them as notifications. onRegionEvents sorts each trigger in range into
 * an enter, exit or dwell set, and turns the exit and dwell sets into fired triggers through the
 * entered and dwelling ids kept in DatabaseStore. An app-wide cooldown and per-group cooldowns are
 * applied before anything is shown. When the app declares a NotificationFilter class, the
 * candidates go to that service instead, and its reply comes back through onNotifications, which
 * applies the same checks. Each shown notification records a notification_sent event and stamps
 * the last match times that both cooldown checks read.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.CooldownGroup;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.store.AppInfo;
import com.calravik.retail.android.internal.store.ClientInfo;
import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.CounterStore;
import com.calravik.retail.android.internal.store.DatabaseStore;
import com.calravik.retail.android.internal.store.EventStore;
import com.calravik.retail.android.internal.store.GeoStore;
import com.calravik.retail.android.internal.store.NotificationPresenter;
import com.calravik.retail.android.internal.store.RegionStore;
import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.store.TimestampStore;
import com.calravik.retail.android.internal.store.beacon.BeaconData;
import com.calravik.retail.android.internal.util.ComponentNames;
import com.calravik.retail.android.internal.util.GeoDistance;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.NotificationConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class MatchingService implements NotificationHandler {
    private final NotificationConverter notificationConverter;
    private final TimestampStore notificationViewStore;
    private final NotificationPresenter notificationSender;
    private final ClientInfo clientInfo;
    private final EventStore eventTracker;
    private final RegionStore beaconStore;
    private final DatabaseStore notificationIdStore;
    private final GeoStore geofenceStore;
    private final CounterStore cooldownStore;
    private final Context context;
    private final SettingsStore preferences;
    private final Clock clock;
    private final AppInfo appInfo;
    /**
     * Accuracy limit above which a fix is not used for geofences unless the match range is large;
     * see isWithinRange.
     */
    private final float maxAccuracy;

    public MatchingService(ClientInfo clientInfo, GeoStore geofenceStore,
                           RegionStore beaconStore,
                           DatabaseStore notificationIdStore,
                           TimestampStore storeNotificationViewService,
                           NotificationPresenter notificationSender, Clock clock,
                           SettingsStore preferences, EventStore eventStore,
                           AppInfo appInfo, CounterStore cooldownStore,
                           NotificationConverter notificationConverter, Context context) {
        this.geofenceStore = geofenceStore;
        this.beaconStore = beaconStore;
        this.notificationIdStore = notificationIdStore;
        this.notificationViewStore = storeNotificationViewService;
        this.eventTracker = eventStore;
        this.clientInfo = clientInfo;
        this.clock = clock;
        this.context = context;
        this.notificationSender = notificationSender;
        this.preferences = preferences;
        this.appInfo = appInfo;
        this.cooldownStore = cooldownStore;
        this.notificationConverter = notificationConverter;
        this.maxAccuracy = 200;
    }


    /**
     * Runs once per scan. beaconData must be non-null, since its size is read at once; an empty
     * list just means that no beacon matches.
     */
    public void onRegionEvents(LocationWithAccuracy location, List<BeaconData> beaconData) {
        // An absent cooldown setting counts as 0, which turns off both app-level cooldown checks
        // below.
        int appCooldown = preferences.getEffectiveCooldownPeriod().getOrDefault(Integer.valueOf(0));
        Logger.debug(context, "Plot/BasicMatchingService", "Found " + beaconData.size()
                + " beacons");
        Logger.debug(context, "Plot/BasicMatchingService", "Checking for matches.");

        Set<Geofence> notifications = geofenceStore.getGeofences(true);
        Set<Beacon> beacons = beaconStore.getAllRegions();

        Set<Trigger> onEnterTriggers = new HashSet<>();
        Set<Trigger> onExitTriggers = new HashSet<>();
        Set<Trigger> dwellTriggers = new HashSet<>();

        // Geofences match by distance and beacons by major and minor id; both feed the same three
        // sets, so the kind of trigger does not change how it fires.
        for (Geofence notification : notifications) {
            if (isWithinRange(notification, location)) {
                sortNotification(notification, onEnterTriggers, onExitTriggers, dwellTriggers);
            }
        }

        for (Beacon beacon : beacons) {
            if (beaconMatches(beacon, beaconData)) {
                sortNotification(beacon, onEnterTriggers, onExitTriggers, dwellTriggers);
            }
        }

        // Every known trigger is passed on, not only the matched ones, because a trigger that was
        // just exited is no longer in range and must still be found by its id.
        Set<Trigger> allTriggers = new HashSet<>(notifications);
        allTriggers.addAll(beacons);
        // Enter triggers fire on any scan that finds them in range; repeats are held back by the
        // cooldown checks and by markNotificationSent removing the geofence from the store.
        Set<Trigger> matchedNotifications = new HashSet<>(onEnterTriggers);
        matchedNotifications.addAll(findExitedTriggers(allTriggers, onExitTriggers));
        matchedNotifications.addAll(findDwelledTriggers(dwellTriggers));

        // The app cooldown is checked once for the whole set; while it is active, nothing matched
        // is shown or offered on this scan.
        boolean limit = isInAppCooldown(appCooldown);
        if (!matchedNotifications.isEmpty() && limit) {
            Logger.debug(context, "Plot/BasicMatchingService", "Not showing notifications, " +
                    "because of app level cooldown.");
        } else if (!matchedNotifications.isEmpty()) {
            showNotifications(appCooldown, matchedNotifications);
        }
    }

    /**
     * Works by difference: the ids stored as entered, minus the exit triggers still in range, are
     * the ones just left. Example: stored {A, B} with B still in range gives activeIds {A}; A
     * fires if it triggers on exit, and {B} is stored as the new entered set.
     */
    private List<Trigger> findExitedTriggers(Set<? extends Trigger> allTriggers,
                                                    Set<? extends Trigger> onExitTriggers) {
        // Copied, so the removals below do not touch the set returned by the store.
        Set<String> activeIds = new HashSet<>(notificationIdStore.getEnteredIds());
        Set<String> exitTriggerIds = new HashSet<>();

        // triggers that are still in range have not been exited
        for (Trigger trigger : onExitTriggers) {
            activeIds.remove(trigger.getId());
            exitTriggerIds.add(trigger.getId());
        }
        // Saved before matching, so an exit fires on one scan only; on the next scan the id is
        // absent unless it has come back into range.
        notificationIdStore.saveEnteredIds(exitTriggerIds);

        // find notifications that are active and to be displayed at exit
        List<Trigger> triggers = new ArrayList<>();
        // An active id that matches no known trigger is dropped without any event.
        for (String id : activeIds) {
            for (Trigger trigger : allTriggers) {
                if (trigger.getId().equals(id) && trigger.isTriggerOnExit()) {
                    triggers.add(trigger);
                }
            }
        }
        return triggers;
    }

    /**
     * updateDwelling runs before takeExpiredDwellingIds, so the ids returned reflect this scan.
     * Only ids whose trigger is in the current dwell set are mapped back, so an expired id whose
     * trigger has left the range does not fire.
     */
    private Set<Trigger> findDwelledTriggers(Set<Trigger> dwellTriggers) {
        notificationIdStore.updateDwelling(dwellTriggers);

        Set<String> activeIds = notificationIdStore.takeExpiredDwellingIds();
        Set<Trigger> triggers = new HashSet<>();
        for (String id : activeIds) {
            for (Trigger trigger : dwellTriggers) {
                if (trigger.getId().equals(id)) {
                    triggers.add(trigger);
                    break;
                }
            }
        }
        return triggers;
    }

    /**
     * Precedence is exit, then dwell, then enter, so a trigger with both isTriggerOnExit and
     * dwelling minutes is handled only as an exit trigger.
     */
    private static void sortNotification(Trigger notification, Set<Trigger> onEnter, Set<Trigger> onExit, Set<Trigger> dwell) {
        if (notification.isTriggerOnExit()) {
            onExit.add(notification);
        } else if (notification.getDwellingMinutes() > 0) {
            dwell.add(notification);
        } else {
            onEnter.add(notification);
        }
    }

    /**
     * With a filter class, the cooldown checks and the offering are left to startFilterService and
     * nothing is shown here; the filter's choice returns through onNotifications.
     */
    private void showNotifications(int appCooldown, Set<Trigger> notifications) {

        Maybe<Class<? extends NotificationFilter>> maybeNotificationFilter =
                appInfo.getNotificationFilter(NotificationFilter.class);

        if (!maybeNotificationFilter.isAbsent()) {
            startFilterService(notifications, maybeNotificationFilter.get());
        } else {
            // With a positive app cooldown, only one notification is shown per call, and triggers
            // skipped for group cooldown do not use up that slot. Example: appCooldown 60 with A
            // in group cooldown and B free: A is skipped, B is shown, and any later one stops the
            // loop. Which trigger comes first depends on the set's iteration order.
            boolean firstNotification = true;

            for (Trigger notification : notifications) {
                if (appCooldown > 0 && !firstNotification) {
                    Logger.debug(context, "Plot/BasicMatchingService", "Not showing other " +
                            "notifications, because of app level cooldown.");
                    break;
                } else if (isInCooldown(notification)) {
                    Logger.debug(context, "Plot/BasicMatchingService", "Not showing notification %s," +
                            " because of cooldown period.", notification.getId());
                } else {
                    firstNotification = false;
                    markNotificationSent(
                            notificationConverter.toNotification(notification),
                            notification.getCooldownGroups());
                }
            }
        }
    }

    /**
     * A fix is skipped only when its accuracy is worse than both maxAccuracy and twice the match
     * range. Example: accuracy 300 with range 100 is skipped (300 > 200 and 300 > 200); with range
     * 200 it is used, since 300 is not above 400.
     */
    private boolean isWithinRange(Geofence notification, LocationWithAccuracy location) {
        if (location.getAccuracy() > this.maxAccuracy &&
            location.getAccuracy() > notification.getMatchRange() * 2) {
            Logger.debug(context, "Plot/BasicMatchingService", "Not calculating distance to %s " +
                            "since location is not accurate enough compared to the match range: %f " +
                            "(match range: %d)",
                    notification.getId(), location.getAccuracy(), notification.getMatchRange());
            return false;
        } else {
            GeoLocation loc = notification.getLocation();
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            final double distance = GeoDistance.haversineDistance(latitude, longitude,
                    location.getLatitude(), location.getLongitude());
            final int matchRange = notification.getMatchRange();
            Logger.debug(context, "Plot/BasicMatchingService", "Distance to %s: %d (match " +
                            "range: %d)", notification.getId(),
                    (int) distance, matchRange);
            // The boundary counts as inside: a distance equal to the match range matches.
            return distance <= matchRange;
        }
    }

    /**
     * True on the first seen beacon whose major id equals the trigger's and whose minor id is
     * equal too, or when the trigger has no minor id. Only major and minor ids are compared.
     */
    private static boolean beaconMatches(Beacon beacon, List<BeaconData> beaconData) {
        for (BeaconData beaconDatum : beaconData) {
            int major = beaconDatum.getMajor();
            int minor = beaconDatum.getMinor();

            if (beacon.getMajorId() == major) {
                if (beacon.getMinorId().isAbsent()) {
                    return true; // major match is enough
                } else if (beacon.getMinorId().get() == minor) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The event is saved and the notification shown first; then the geofence is removed and a
     * single timestamp is stored both as the app-wide last match time and as each cooldown group's
     * last match time.
     */
    private void markNotificationSent(FilterableNotification notification,
                                      List<CooldownGroup> cooldownGroups) {
        Map<String, String> attributes = new HashMap<>(1);
        attributes.put("notification_id", notification.getId());
        eventTracker.saveEvent(clientInfo.randomId(),
                "notification_sent", clock.now(), attributes);

        // Show the notification.
        displayNotification(notification);

        // Remove the sent notification from the store.
        geofenceStore.removeGeofence(notification.getId());
        // isInAppCooldown reads this value back through getLastMatchTime, and isInCooldown reads
        // the per-group copies.
        long timestamp = clock.now().getTime();
        preferences.setLastMatchTime(timestamp);

        for (CooldownGroup cooldownGroup : cooldownGroups) {
            cooldownStore.setLastMatch(cooldownGroup.getId(), timestamp);
        }
    }

    /**
     * Returns true while fewer than appCooldown seconds have passed since the last sent
     * notification. Example: with a limit of 300 and a last send at 10:00:00, it is true until
     * 10:05:00, exclusive.
     */
    private boolean isInAppCooldown(int appCooldown) {
        if (appCooldown <= 0) {
            return false;
        }

        Maybe<Long> lastShown = preferences.getLastMatchTime();

        if (lastShown.isAbsent()) {
            return false;
        }

        Calendar shownCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        shownCal.setTimeInMillis(lastShown.get());
        Calendar currentCal = clock.getCalendar();

        // A stored time later than now, as after the clock was set back, does not count as
        // cooldown, so a clock change cannot block notifications.
        if (shownCal.after(currentCal)) {
            return false;
        } else {
            // after is strict, so at exactly the last match plus appCooldown seconds the cooldown
            // is over.
            shownCal.add(Calendar.SECOND, appCooldown);
            return shownCal.after(currentCal);
        }
    }

    /**
     * In cooldown if any group's last match plus its limit in seconds is still after now. A
     * trigger with no groups, or whose groups have never matched, is not in cooldown. Example:
     * limit 600 and a last match at 10:00 give true until 10:10.
     */
    private boolean isInCooldown(Trigger trigger) {
        final List<CooldownGroup> groups = trigger.getCooldownGroups();

        for (CooldownGroup group : groups) {
            final Maybe<Long> shownMaybe = cooldownStore.getLastMatch(group.getId());
                if (!shownMaybe.isAbsent()) {
                    final Calendar shownCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    shownCal.setTimeInMillis(shownMaybe.get());
                    shownCal.add(Calendar.SECOND, group.getLimit());
                    final Calendar currentCal = clock.getCalendar();
                    if (shownCal.after(currentCal)) {
                        return true;
                    }
                }
        }
        return false;
    }

    /**
     * Triggers in group cooldown are left out. Each offered id is flagged in both the geofence and
     * the beacon store, since it may belong to either; onNotifications clears the flags again.
     */
    private void startFilterService(Set<Trigger> notifications,
                                    Class<? extends NotificationFilter> notificationFilter) {
        final Intent intent = new Intent(context, notificationFilter);
        intent.setAction("com.calravik.retail.android.plot.FilterNotifications");

        final ArrayList<FilterableNotification> list = new ArrayList<>(notifications.size());
        for (Trigger notification : notifications) {
            if (isInCooldown(notification)) {
                Logger.debug(context, "Plot/BasicMatchingService", "Not offering notification %s," +
                        " because of cooldown period.", notification.getId());
            } else {
                final FilterableNotification filterableNotification =
                        notificationConverter.toNotification(notification);
                list.add(filterableNotification);
                geofenceStore.setGeofenceOffered(notification.getId(), true);
                beaconStore.setRegionOffered(notification.getId(), true);
            }
        }
        // The service is started even when every trigger was in cooldown, in which case the list
        // is empty.
        intent.putParcelableArrayListExtra("notifications", list);
        context.startService(intent);
    }

    private void displayNotification(FilterableNotification filterableNotification) {
        notificationSender.show(filterableNotification);
    }

    /**
     * Receives the filter's chosen notifications together with all offered ones. Any notification
     * the converter reports as filterable is skipped; the rest are matched back by id to a
     * geofence, then to a beacon, and shown unless in cooldown.
     */
    public void onNotifications(List<FilterableNotification> notifications,
                                List<FilterableNotification> allNotifications) {
        final int appCooldown = preferences.getEffectiveCooldownPeriod().getOrDefault(Integer.valueOf(0));

        for (FilterableNotification n : notifications) {
            // Checked for each item, because markNotificationSent updates the last match time:
            // with a positive cooldown, the first notification shown stops the rest.
            final boolean limit = isInAppCooldown(appCooldown);
            if (notificationConverter.isFilterable(n)) {
                continue;
            } else if (limit) {
                Logger.debug(context, "Plot/BasicMatchingService", "Not showing other " +
                        "notifications, because of app level cooldown.");
                break;
            } else {
                Maybe<? extends Trigger> triggerMaybe = geofenceStore.getGeofence(n.getId());
                // The geofence store is tried first; an id found in neither store is ignored.
                if (triggerMaybe.isAbsent()) {
                    triggerMaybe = beaconStore.getRegion(n.getId());
                }

                if (!triggerMaybe.isAbsent()) {
                    if (isInCooldown(triggerMaybe.get())) {
                        Logger.debug(context, "Plot/BasicMatchingService", "Not showing " +
                                "notification %s, because of cooldown period.", n.getId());
                    } else {
                        markNotificationSent(n, triggerMaybe.get().getCooldownGroups());
                    }
                }
            }
        }

        // With a non-zero app cooldown and nothing chosen, the offered flags stay set.
        if (notifications.isEmpty() && appCooldown != 0) {
            return;
        }

        // With a positive app cooldown, every offered notification is reset to not offered;
        // otherwise only the chosen ones are. Example: cooldown 0, offered {A, B}, chosen {A}:
        // only A is reset and B stays offered.
        for (FilterableNotification n : allNotifications) {
            if (appCooldown > 0 || notifications.contains(n)) {
                if (notificationConverter.isFilterable(n)) {
                    continue;
                }
                geofenceStore.setGeofenceOffered(n.getId(), false);
                beaconStore.setRegionOffered(n.getId(), false);
            }
        }
    }

    public void openNotification(FilterableNotification notification, PendingIntent intent) {
        if (notification == null) {
            return;
        }

        // A view event is recorded only when isRecent reports false for this id; the open below
        // happens every time.
        if (!notificationViewStore.isRecent(notification.getId(), clock.now())) {
            notificationViewStore.setTimestamp(notification.getId(), clock.now());
            Map<String, String> attributes = new HashMap<>(1);
            attributes.put("notification_id", notification.getId());
            eventTracker.saveEvent(clientInfo.randomId(),
                    "notification_viewed", clock.now(), attributes);
        }

        // Without a PendingIntent a broadcast limited to this package is sent instead; a failing
        // PendingIntent is logged and not retried.
        if (intent == null) {
            sendOpenBroadcast(notification);
        } else {
            try {
                intent.send();
            } catch (Exception e) {
                Logger.error(context, "Plot/BasicMatchingService", "Failed to send " +
                        "PendingIntent.", e);
            }
        }
    }

    private void sendOpenBroadcast(FilterableNotification notification) {
        String action = ComponentNames.qualify(context, "plot.OpenNotification");
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("notification", notification);
        context.sendBroadcast(intent);
    }

    /**
     * Clears view timestamps, shown notifications, the device id and the cooldown history; stored
     * triggers and entered ids are left unchanged.
     */
    public void clear() {
        notificationViewStore.clear();
        notificationSender.cancelAll();
        preferences.clearDeviceId();
        cooldownStore.reset();
    }
}
