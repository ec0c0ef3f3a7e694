/*
 * Shows a FilterableNotification through the NotificationManager, either building a system
 * notification from its message or reusing the one it already carries. In both paths the tap
 * action is routed to PlotBackgroundService by createClickIntent. That intent packs the
 * notification and any original PendingIntent into a service intent. Each shown notification gets
 * a random id, and cancelAll clears every notification this app has posted.
 */
package com.calravik.retail.android.internal.platform;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.notification.NotificationCompat;
import com.calravik.retail.android.internal.store.NotificationPresenter;
import com.calravik.retail.android.internal.store.PendingIntentFactory;
import com.calravik.retail.android.internal.util.ComponentNames;

import java.util.Random;

public class NotificationDisplayer implements NotificationPresenter {

	private final Context context;
	private final NotificationManager notificationManager;
	private final PendingIntentFactory pendingIntentFactory;
	/**
	 * One source for both notification ids and PendingIntent request codes. Distinct request codes
	 * stop one click intent from replacing another's extras.
	 */
	private final Random random;

	public NotificationDisplayer(Context context,
								 NotificationManager notificationManager,
								 PendingIntentFactory pendingIntentFactory) {
		this.context = context;
		this.notificationManager = notificationManager;
		this.pendingIntentFactory = pendingIntentFactory;
		this.random = new Random();
	}

	public final void show(FilterableNotification notification) {
		Notification systemNotification;
		if (notification.getNotification() == null) {
			systemNotification = buildNotification(notification);
		} else {
			systemNotification = withClickIntent(notification);
		}

		// A fresh random id on each call means a later show adds a new notification rather than
		// updating an earlier one.
		notificationManager.notify(random.nextInt(), systemNotification);
	}

	private Notification withClickIntent(FilterableNotification notification) {
		Notification target = notification.getNotification();

		// Only an existing tap action is wrapped, so a supplied notification without a
		// contentIntent still has none. The carried Notification object is changed in place.
		if (target.contentIntent != null) {
			PendingIntent originalPendingIntent = target.contentIntent;
			target.contentIntent = createClickIntent(notification, originalPendingIntent);
		}

		return target;
	}

	private Notification buildNotification(FilterableNotification notification) {
		PendingIntent clickIntent = createClickIntent(notification, null);

		int iconRes = context.getApplicationInfo().icon;
		// ApplicationInfo.icon is 0 when the app declares no icon, and a notification needs a
		// valid small icon.
		if (iconRes == 0) {
			// system drawable used when the app has no icon
			iconRes = android.R.drawable.star_on;
		}

		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());

		int defaults;
		// Vibration is requested only when the VIBRATE permission is held; sound and lights are
		// always requested.
		if (context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
			defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		} else {
			defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		}

		String message = notification.getMessage();
		// setAutoCancel removes the notification once tapped. BigTextStyle shows the full message
		// when expanded, while the text and ticker show the same message collapsed.
		NotificationCompat.NotificationBuilder notificationBuilder = new NotificationCompat.NotificationBuilder(context)
				.setAutoCancel()
				.setContentIntent(clickIntent)
				.setTitle(appName)
				.setText(message)
				.setDefaults(defaults)
				.setSmallIcon(iconRes)
				.setTicker(message)
				.setStyle(new NotificationCompat.BigTextStyle().setBigText(message).clearSummary());

		return notificationBuilder.build();
	}

	private PendingIntent createClickIntent(FilterableNotification notification, PendingIntent originalPendingIntent) {
		String messageKey = ComponentNames.qualify(context, "plot.internal.clicked_notification");
		Intent clickIntent = new Intent(messageKey);

		clickIntent.setClass(context, PlotBackgroundService.class);
		clickIntent.putExtra("notification", notification);

		if (originalPendingIntent != null) {
			clickIntent.putExtra("pendingIntent", originalPendingIntent);
		}

		// A built notification's click intent is one-shot, so it can be sent only once; a wrapped
		// one gets no flags.
		int flags = originalPendingIntent == null ? PendingIntent.FLAG_ONE_SHOT : 0;

		// nextInt(Integer.MAX_VALUE) gives a non-negative request code between 0 and
		// Integer.MAX_VALUE - 1.
		return pendingIntentFactory.getServiceIntent(random.nextInt(Integer.MAX_VALUE), clickIntent, flags);
	}

	public final void cancelAll() {
		notificationManager.cancelAll();
	}
}
