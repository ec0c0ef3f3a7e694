package com.calravik.retail.android.internal.store;

import java.util.Calendar;
import java.util.Date;

/**
 * Time as the SDK reads it: elapsed realtime for alarms, a fresh UTC calendar and the current date.
 */
public interface Clock {
    long elapsedRealtime();

    Calendar getCalendar();

    Date now();
}
