/*
 * Wraps a Notification.Builder for SDK levels that have the Jelly Bean notification API. The
 * constructor gets a base builder from HoneycombNotificationBuilder.base and adds subtext,
 * chronometer, priority and progress; JellyBeanImpl then adds actions and at most one style before
 * calling build. Each style setter attaches its style to the wrapped builder through the style's
 * constructor, so the local style object never needs storing.
 */
package com.calravik.retail.android.internal.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

class PlatformNotificationBuilder {

  private Notification.Builder builder;

  public PlatformNotificationBuilder(Context context, Notification n,
    CharSequence contentTitle, CharSequence contentText, CharSequence contentInfo,
    RemoteViews tickerView, int number, PendingIntent contentIntent,
    PendingIntent fullScreenIntent, Bitmap largeIcon, int progressMax, int progress, boolean progressIndeterminate, boolean useChronometer, int priority, CharSequence subText) {

    // setProgress takes the maximum first, then the current value, then the indeterminate flag,
    // matching the platform method's order.
    this.builder = HoneycombNotificationBuilder.base(context, n, contentTitle, contentText,
        contentInfo, tickerView, number, contentIntent, fullScreenIntent, largeIcon)
      .setSubText(subText)
      .setUsesChronometer(useChronometer)
      .setPriority(priority)
      .setProgress(progressMax, progress, progressIndeterminate);

  }

  public final void addAction(int icon, CharSequence title, PendingIntent pendingIntent) {
    builder.addAction(icon, title, pendingIntent);
  }


  public final void setBigTextStyle(CharSequence bigContentTitle, boolean showSummary, CharSequence summary, CharSequence bigText) {

       Notification.BigTextStyle style = new Notification.BigTextStyle(builder)
           .setBigContentTitle(bigContentTitle).bigText(bigText);

    // Without showSummary the summary is skipped even when it is non-null.
    if(showSummary)
      style.setSummaryText(summary);
  }

  public final void setBigPictureStyle(CharSequence bigContentTitle, boolean showSummary, CharSequence summary, Bitmap pic) {

    Notification.BigPictureStyle style = new Notification.BigPictureStyle(builder)
        .setBigContentTitle(bigContentTitle).bigPicture(pic);

    // Same rule as the big text style: the summary is applied only when showSummary is true.
    if(showSummary)
      style.setSummaryText(summary);
  }

  public final void setInboxStyle(CharSequence bigContentTitle, boolean showSummary, CharSequence summary, ArrayList<CharSequence> lines) {

    Notification.InboxStyle style = new Notification.InboxStyle(builder)
        .setBigContentTitle(bigContentTitle);

    if(showSummary) {
      style.setSummaryText(summary);
    }
    // Lines are added in list order; an empty list adds none.
    for(CharSequence line : lines)
      style.addLine(line);

  }

  public final Notification build() {
    // The style attached earlier through its constructor is applied as part of this platform build
    // call.
    return builder.build();
  }
}
