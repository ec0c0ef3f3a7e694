/*
 * Holds the device id and events for an events request; both are stored and returned as passed,
 * with no copy of the list and no null checks.
 */
package com.calravik.retail.android.internal.model.response;

import com.calravik.retail.android.internal.response.EventRecord;

import java.util.List;

/**
 * The events request: the device id and the events to store.
 */
public final class EventRecordsContainer {

    private final String deviceId;
    private final List<EventRecord> events;

    public EventRecordsContainer(String deviceId, List<EventRecord> events) {
        this.deviceId = deviceId;
        this.events = events;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<EventRecord> getEvents() {
        return events;
    }
}
