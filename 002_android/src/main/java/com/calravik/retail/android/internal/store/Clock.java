package com.calravik.retail.android.internal.store;

import java.util.Calendar;
import java.util.Date;

/**
 * Time as the SDK reads it; getCalendar, getDate and getCurrentTime are other names for the same
 * readings.
 */
public interface Clock {
    long elapsedRealtime();

    Calendar utcCalendar();

    Date now();

    default Calendar getCalendar() {
        return utcCalendar();
    }

    default Date getDate() {
        return now();
    }

    default Date getCurrentTime() {
        return now();
    }
}
