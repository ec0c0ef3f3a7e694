/*
 * Turns delays given in seconds into AlarmManager alarms. Trigger times come from the Clock's
 * elapsed-realtime value, so changes to the wall clock do not move them. schedule sets a single
 * wakeup alarm, scheduleRepeating sets an inexact repeating one, and cancel removes any alarm
 * registered for the given PendingIntent.
 */
package com.calravik.retail.android.internal.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;

import com.calravik.retail.android.internal.store.AlarmScheduler;
import com.calravik.retail.android.internal.store.Clock;

public final class AndroidAlarmScheduler implements AlarmScheduler {

    private final AlarmManager alarmManager;
    private final Clock clock;

    public AndroidAlarmScheduler(AlarmManager alarmManager, Clock clock) {
        this.alarmManager = alarmManager;
        this.clock = clock;
    }

    @Override
    public final void cancel(PendingIntent intent) {
        alarmManager.cancel(intent);
    }

    @Override
    public final void schedule(long seconds, PendingIntent intent) {
        long realtime = clock.elapsedRealtime();
        // AlarmManager takes milliseconds, so 60 seconds becomes a trigger at now + 60000.
        long millis = seconds * 1000L;
        // ELAPSED_REALTIME_WAKEUP counts from boot, including time asleep, and wakes the device
        // when the alarm is due.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, realtime + millis, intent);
    }

    @Override
    public void scheduleRepeating(long seconds, PendingIntent intent) {
        long realtime = clock.elapsedRealtime();
        long millis = seconds * 1000L;
        // The same millisecond value is both the first delay and the repeat interval, so 300
        // seconds first fires about 300000 ms from now and roughly every 300000 ms after that;
        // being inexact, the system may shift these times.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, realtime + millis, millis, intent);
    }
}
