package com.calravik.retail.android.internal.response;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The request that stores events and loads notifications: device id, events, location, an optional
 * beacon notification version and capabilities. Both collections are kept exactly as passed, with
 * no copy.
 */
public final class ResponseData {

    private final String deviceId;
    private final Collection<EventRecord> events;
    private final GeoLocation location;
    private final Maybe<Long> beaconNotificationVersion;
    private final Collection<String> capabilities;

    public ResponseData(String deviceId, Collection<EventRecord> events, GeoLocation location, Maybe<Long> beaconNotificationVersion, Collection<String> capabilities) {

        this.deviceId = deviceId;
        this.events = events;
        this.location = location;
        this.beaconNotificationVersion = beaconNotificationVersion;
        this.capabilities = capabilities;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Collection<EventRecord> getEvents() {
        return events;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public Maybe<Long> getBeaconNotificationVersion() {
        return beaconNotificationVersion;
    }

    public Collection<String> getCapabilities() {
        return capabilities;
    }

    /**
     * Fixed list of four capability names. It is filled once when the class loads and wrapped
     * unmodifiable, so any add or remove on CAPABILITIES throws.
     */
    public static final List<String> CAPABILITIES;

    static {
        List<String> capabilities = new ArrayList<String>(4);
        capabilities.add("version2response");
        capabilities.add("regionExit");
        capabilities.add("cooldownGroups");
        capabilities.add("cooldownOverride");
        CAPABILITIES = Collections.unmodifiableList(capabilities);
    }
}
