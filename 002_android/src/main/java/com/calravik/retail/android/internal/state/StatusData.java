/*
 * Groups the notification geofences, an optional cooldown override, an optional beacon list, the
 * beacon notification version and the beacon UUID. The constructor keeps the references as given,
 * so the lists are not copied and can still change through whoever else holds them.
 */
package com.calravik.retail.android.internal.state;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.List;

/**
 * Only notifications is a bare list; the other four values are wrapped in Maybe. Getters are final,
 * so a subclass can add state but cannot change what these return.
 */
public class StatusData {

    private final List<Geofence> notifications;
    private final Maybe<Integer> cooldownOverride;
    /**
     * Wrapping the list in Maybe lets a caller tell an absent beacon list from an empty one.
     */
    private final Maybe<List<Beacon>> beacons;
    private final Maybe<Long> beaconNotificationVersion;
    private final Maybe<String> beaconUuid;

    public StatusData(List<Geofence> notifications,
                      Maybe<Integer> cooldownOverride,
                      Maybe<List<Beacon>> beacons,
                      Maybe<Long> beaconNotificationVersion,
                      Maybe<String> beaconUuid) {
        this.notifications = notifications;
        this.cooldownOverride = cooldownOverride;
        this.beacons = beacons;
        this.beaconNotificationVersion = beaconNotificationVersion;
        this.beaconUuid = beaconUuid;
    }

    public final List<Geofence> getNotifications() {
        return notifications;
    }

    public final Maybe<Integer> getCooldownOverride() {
        return cooldownOverride;
    }

    public final Maybe<List<Beacon>> getBeacons() {
        return beacons;
    }

    public final Maybe<Long> getBeaconNotificationVersion() {
        return beaconNotificationVersion;
    }

    public final Maybe<String> getBeaconUuid() {
        return beaconUuid;
    }
}
