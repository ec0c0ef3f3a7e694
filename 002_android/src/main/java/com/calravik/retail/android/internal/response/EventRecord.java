/*
 * Holds one recorded event: a local id, an event type, how many seconds ago it happened, and a map
 * of extra string values. The map is stored as passed without copying and is exposed through plain
 * getters.
 */
package com.calravik.retail.android.internal.response;

import java.util.Map;

public final class EventRecord {

    private final String eventType;
    private final Map<String,String> extras;
    private final String localId;
    private final int secondsAgo;

    public EventRecord(String localId, String eventType, int secondsAgo, Map<String,String> extras) {
        this.localId = localId;
        this.eventType = eventType;
        this.secondsAgo = secondsAgo;
        this.extras = extras;
    }

    public String getEventType() {
        return eventType;
    }

    public Map<String,String> getExtras() {
        return extras;
    }

    public String getLocalId() {
        return localId;
    }

    public int getSecondsAgo() {
        return secondsAgo;
    }
}
