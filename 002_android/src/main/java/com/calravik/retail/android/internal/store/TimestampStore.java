/*
 * Keeps a date per key, checks recency against a given date, and clears all entries.
 */
package com.calravik.retail.android.internal.store;

import java.util.Date;

public interface TimestampStore {

    void setTimestamp(String key, Date timestamp);
    boolean isRecent(String key, Date timestamp);

    void clear();

}
