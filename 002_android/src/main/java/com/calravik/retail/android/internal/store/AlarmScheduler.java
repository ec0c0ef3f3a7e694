/*
 * Schedules a pending intent once or repeatedly from a seconds value, and cancels it by that same
 * intent.
 */
package com.calravik.retail.android.internal.store;

import android.app.PendingIntent;

public interface AlarmScheduler {
    void schedule(long seconds, PendingIntent intent);

    void scheduleRepeating(long seconds, PendingIntent intent);

    void cancel(PendingIntent intent);
}
