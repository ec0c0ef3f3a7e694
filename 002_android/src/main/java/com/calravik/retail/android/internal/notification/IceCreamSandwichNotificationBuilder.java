/*
 * Builds an API 14 or 15 notification. HoneycombNotificationBuilder.base fills a
 * Notification.Builder with the shared options, this class adds the progress bar, and
 * getNotification returns the result; the class holds no state.
 */
package com.calravik.retail.android.internal.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * Builds a notification with Notification.Builder as API 14 and 15 have it: Honeycomb's options
 * plus progress.
 */
final class IceCreamSandwichNotificationBuilder {

  private IceCreamSandwichNotificationBuilder() {
  }

  static Notification build(Context context, Notification n,
      CharSequence contentTitle, CharSequence contentText, CharSequence contentInfo,
      RemoteViews tickerView, int number, PendingIntent contentIntent,
      PendingIntent fullScreenIntent, Bitmap largeIcon, int progressMax, int progress,
      boolean progressIndeterminate) {
    // Progress is the only setting added here, and every other argument passes straight through to
    // base, so the order of the arguments must match its parameters.
    return HoneycombNotificationBuilder.base(context, n, contentTitle, contentText, contentInfo,
        tickerView, number, contentIntent, fullScreenIntent, largeIcon)
      .setProgress(progressMax, progress, progressIndeterminate)
      .getNotification();
  }
}
