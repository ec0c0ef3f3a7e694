/*
 * Saves timed events, either with a location and extras or by id and type, and lets callers read,
 * delete, trim by type or clear them.
 */
package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.model.Event;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface EventStore {
    void saveEvent(String action, String location, Date time, Map<String, String> extras);
    void saveEventSimple(String id, String type, Date time);

    void keepNewest(String type, int count);

    Set<Event> getEvents();

    void deleteEvents(Collection<Event> events);

    void clear();
}
