/*
 * Restarts location updates when no sync has happened recently, driven by a repeating alarm that
 * sends a fixed intent to the background service. start schedules the alarm unless a matching
 * PendingIntent already exists. check runs on each alarm and forces new location requests when the
 * user has opted in and the last sync is older than the restart interval. stop cancels both the
 * PendingIntent and the alarm. Each method builds the intent with the same request code and
 * action, so the lookup in isScheduled finds the one start created.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.store.AlarmScheduler;
import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.PendingIntentFactory;
import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.util.Action;
import com.calravik.retail.android.internal.util.ComponentNames;
import com.calravik.retail.android.internal.util.Logger;

import java.util.Calendar;

public final class LocationWatchdog implements Watchdog {

	private static final String LOG_TAG = "Plot/BasicWatchdogService";

	private final Clock clock;
	private final SettingsStore settings;
	private final PendingIntentFactory pendingIntentFactory;
	private final AlarmScheduler alarmScheduler;
	private final LocationUpdater locationUpdater;

	private final int restartInterval;
	private final int checkInterval;

	private final Context context;


	public LocationWatchdog(Clock clock, SettingsStore settings, PendingIntentFactory pendingIntentFactory, AlarmScheduler alarmScheduler, LocationUpdater locationUpdater, Context context) {
		this.clock = clock;
		this.settings = settings;
		this.pendingIntentFactory = pendingIntentFactory;
		this.alarmScheduler = alarmScheduler;
		this.locationUpdater = locationUpdater;
		this.context = context;

		// Both values are in seconds, 900 each.
		this.restartInterval = 15 * 60;
		this.checkInterval = 15 * 60;
	}


	@Override
	public final void start() {
		if (this.isScheduled()) { return; }

		PendingIntent pendingIntent = this.createPendingIntent(false);
		this.alarmScheduler.scheduleRepeating(this.checkInterval, pendingIntent);
	}


	@Override
	public final void check(Action task) {
		// An absent opt-in reads as false, so nothing happens until the user has opted in.
		if (Boolean.FALSE.equals(this.settings.getOptIn().getOrDefault(false))) { return; }

		Calendar calendar = this.clock.getCalendar();
		long now = calendar.getTimeInMillis();
		calendar.add(Calendar.SECOND, -1 * this.restartInterval);
		long lastSuccessfulUpdate = this.settings.getLastSync().getOrDefault(0L);

		// Example: now is 1,000,000 ms and the last sync is at 50,000 ms, so the cutoff is 100,000
		// ms. Updates restart and 950 seconds is logged; a missing last sync reads as 0 and
		// restarts too.
		if (lastSuccessfulUpdate < calendar.getTimeInMillis()) {
			int diff = Math.round((now - lastSuccessfulUpdate) / 1000L);
			Logger.warn(this.context, LOG_TAG, "Watchdog restarted location updates since last update was %d seconds ago.", diff);
			this.locationUpdater.requestUpdates(task, true);
		}
	}


	@Override
	public final void stop() {
		PendingIntent pendingIntent = this.createPendingIntent(false);
		// A cancelled PendingIntent is not returned by the FLAG_NO_CREATE lookup, so a later start
		// schedules again.
		pendingIntent.cancel();
		this.alarmScheduler.cancel(pendingIntent);
	}


	private boolean isScheduled() {
		return this.createPendingIntent(true) != null;
	}


	private PendingIntent createPendingIntent(boolean update) {
		int flags;
		if (update) {
			flags = PendingIntent.FLAG_NO_CREATE;
		} else {
			flags = PendingIntent.FLAG_UPDATE_CURRENT;
		}

		String action = ComponentNames.qualify(context, "plot.internal.watchdog");
		Intent intent = new Intent(action, null, this.context, PlotBackgroundService.class);

		// Request code 42 and the action must stay the same across calls for lookup and cancel to
		// match.
		return this.pendingIntentFactory.getServiceIntent(42, intent, flags);
	}
}
