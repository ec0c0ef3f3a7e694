package com.calravik.retail.android.internal.state;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.List;

/**
 * Only items is a bare list; the other four values are wrapped in Maybe. Getters are final, so a
 * subclass can add state but cannot change what these return.
 */
public class StatusData {

    private final List<Notification2> items;
    private final Maybe<Integer> retryCount;
    private final Maybe<List<Beacon>> events;
    private final Maybe<Long> lastSync;
    private final Maybe<String> error;

    public StatusData(List<Notification2> items,
                      Maybe<Integer> retryCount,
                      Maybe<List<Beacon>> events,
                      Maybe<Long> lastSync,
                      Maybe<String> error) {
        this.items = items;
        this.retryCount = retryCount;
        this.events = events;
        this.lastSync = lastSync;
        this.error = error;
    }

    public final List<Notification2> getItems() {
        return items;
    }

    public final Maybe<Integer> getRetryCount() {
        return retryCount;
    }

    public final Maybe<List<Beacon>> getEvents() {
        return events;
    }

    public final Maybe<Long> getLastSync() {
        return lastSync;
    }

    public final Maybe<String> getError() {
        return error;
    }
}
