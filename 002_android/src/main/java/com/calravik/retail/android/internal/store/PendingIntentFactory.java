package com.calravik.retail.android.internal.store;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Builds the service PendingIntents that alarms fire and cancels their alarms; create and
 * getPendingIntent are other names for getServiceIntent, cancel for cancelPendingIntent.
 */
public interface PendingIntentFactory {
    PendingIntent getServiceIntent(int requestCode, Intent intent, int flags);

    void cancelPendingIntent(PendingIntent pendingIntent);

    default PendingIntent create(int requestCode, Intent intent, int flags) {
        return getServiceIntent(requestCode, intent, flags);
    }

    default PendingIntent getPendingIntent(int requestCode, Intent intent, int flags) {
        return getServiceIntent(requestCode, intent, flags);
    }

    default void cancel(PendingIntent pendingIntent) {
        cancelPendingIntent(pendingIntent);
    }
}
