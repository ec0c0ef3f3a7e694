/*
 * Provides time from the platform: elapsedRealtime counts since boot and is what alarms use, while
 * now and getCalendar give wall-clock time.
 */
package com.calravik.retail.android.internal.platform;

import android.os.SystemClock;

import com.calravik.retail.android.internal.store.Clock;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeSource implements Clock {

	@Override
	public final long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	@Override
	public final Calendar getCalendar() {
		Calendar calendar = Calendar.getInstance();
		// The zone is set before setTime, so the calendar fields read in UTC; the instant itself
		// does not depend on the zone.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTime(now());
		return calendar;
	}

	@Override
	public final Date now() {
		return new Date();
	}

}
