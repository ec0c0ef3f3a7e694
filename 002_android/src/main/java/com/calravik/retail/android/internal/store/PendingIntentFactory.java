package com.calravik.retail.android.internal.store;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Builds the service PendingIntents that alarms fire and cancels their alarms.
 */
public interface PendingIntentFactory {
    PendingIntent getServiceIntent(int requestCode, Intent intent, int flags);

    void cancelAlarm(PendingIntent pendingIntent);
}
