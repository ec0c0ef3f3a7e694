package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.util.Maybe;

/**
 * The last match time of each cooldown group. getLastMatch returns a Maybe, so callers must not
 * assume zero for an unset group.
 */
public interface CounterStore {
    Maybe<Long> getLastMatch(String cooldownGroup);

    void setLastMatch(String cooldownGroup, long timestamp);

    void reset();
}
