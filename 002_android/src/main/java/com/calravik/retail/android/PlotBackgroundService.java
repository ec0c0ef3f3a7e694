/*
 * Android service that runs the Plot commands delivered by start intents and stops itself once
 * idle. onStartCommand dispatches on the intent action to init, enable, disable, watchdog,
 * location-request, notification-click and show-notifications handling. Nearly all of the work is
 * wrapped in DeferredTasks and submitted to the registry's task runner, so the handlers return
 * quickly. The stored opt-in setting decides whether monitoring runs. Finished work leads to
 * scheduleStopCheck, which stops the service after a short delay unless the task runner is still
 * active. Any new start command cancels a stop check that is still pending.
 */
package com.calravik.retail.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;

import com.calravik.retail.android.internal.store.ClientInfo;
import com.calravik.retail.android.internal.store.PendingIntentFactory;
import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.location.DeferredTask;
import com.calravik.retail.android.internal.location.Monitor;
import com.calravik.retail.android.internal.util.Action;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.calravik.retail.android.internal.util.ComponentNames.qualify;

public final class PlotBackgroundService extends Service {

	private static final String TAG = "Plot/" + PlotBackgroundService.class.getSimpleName();
	/**
	 * Delay in milliseconds, as passed to Timer.schedule, before a scheduled stop check decides
	 * whether to stop the service.
	 */
	private static final int STOP_DELAY = 500;

	private static final String ACTION_INIT_SERVICE = "plot.internal.init_service";
	private static final String ACTION_START_SERVICE = "plot.internal.start_service";
	private static final String ACTION_STOP_SERVICE = "plot.internal.stop_service";
	private static final String ACTION_WATCHDOG = "plot.internal.watchdog";
	private static final String ACTION_LOCATION_REQUEST = "plot.internal.location_request";
	private static final String ACTION_CLICKED_NOTIFICATION = "plot.internal.clicked_notification";
	private static final String ACTION_PLOT_SHOW_NOTIFICATIONS = "com.calravik.retail.android.plot.ShowNotifications";

	private Context context = this;
	/**
	 * Built in onCreate when still null; every other method assumes it is already set.
	 */
	private ComponentRegistry components;

	/**
	 * Handed to the location updater and the watchdog; each time they invoke it, a fresh stop
	 * check is scheduled.
	 */
	private final Action refreshCallback = new Action() {
		@Override
		public void run() {
			scheduleStopCheck();
		}
	};

	/**
	 * Used by both the main thread and the timer thread. The timer task nulls both fields after it
	 * runs, so each stop check begins with a new Timer.
	 */
	private Timer timer = null;
	private TimerTask pendingTask = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients reach the service only through start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {

			if (components == null) {
				components = ServiceContainer.createAccessor(this.context);
			}

			// Starting the watchdog is deferred to the task runner instead of running inline in
			// onCreate.
			components.getTaskRunner().submit(new DeferredTask() {
				@Override
				public void run() {
					components.getWatchdog().start();
				}
			});

		} catch (Exception ex) {
			Logger.error(this.context, TAG, "Unhandled exception in onCreate", ex);
		}
	}

	@Override
	public void onDestroy() {
		try {

			components.getTaskRunner().submit(new DeferredTask() {
				@Override
				public void run() {
					// Only a stored opt-in of exactly true keeps the location alarm; an absent or
					// false value cancels it. The cancel runs on the task runner and may finish
					// after super.onDestroy has returned.
					if (!components.getPreferences().getOptIn().equals(new Some<>(Boolean.TRUE))) {
						cancelLocationRequest();
					}
				}
			});

			super.onDestroy();

		} catch (Exception ex) {
			Logger.error(this.context, TAG, "Unhandled exception in onDestroy", ex);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		try {

			// A new command cancels any pending stop check, so the service is not stopped in the
			// middle of new work.
			if (this.pendingTask != null) {
				this.pendingTask.cancel();
			}

			// A null intent, such as a sticky restart can deliver, leaves action null. It matches
			// no branch and falls through to the monitoring decision.
			final String action = intent != null ? intent.getAction() : null;

			if (qualify(context, ACTION_INIT_SERVICE).equals(action)) {

				handleInit(intent);
				// Init and stop return here and never reach the monitoring decision below, while
				// start falls through to it.
				return START_STICKY;

			} else if (qualify(context, ACTION_START_SERVICE).equals(action)) {
				enable();
			} else if (qualify(context, ACTION_STOP_SERVICE).equals(action)) {
				disable();
				return START_STICKY;
			}

			// The watchdog action only runs the watchdog check; otherwise monitoring starts when no
			// location alarm exists or when that alarm itself fired.
			if (qualify(context, ACTION_WATCHDOG).equals(action)) {
				checkWatchdog();
			} else if (!isLocationRequestScheduled() || qualify(context, ACTION_LOCATION_REQUEST).equals(action)) {
				startMonitoring();
			}

			if (qualify(context, ACTION_CLICKED_NOTIFICATION).equals(action)) {
				FilterableNotification notification = intent.getParcelableExtra("notification");
				PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
				handleClickedNotification(notification, pendingIntent);
				scheduleStopCheck();
			}

			// Unlike the other actions, this one is compared as a fixed string rather than
			// qualified with the context.
			if (ACTION_PLOT_SHOW_NOTIFICATIONS.equals(action)) {

				// The extras class loader must be set before the lists are read so that the
				// FilterableNotification parcelables can be unmarshalled.
				intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());

				ArrayList<FilterableNotification> passedNotifications = new ArrayList<FilterableNotification>();
				for (Parcelable notification : intent.<Parcelable>getParcelableArrayListExtra("filtered_notifications")) {
					passedNotifications.add((FilterableNotification) notification);
				}

				ArrayList<FilterableNotification> allNotifications = new ArrayList<FilterableNotification>();
				for (Parcelable notification : intent.<Parcelable>getParcelableArrayListExtra("all_notifications")) {
					allNotifications.add((FilterableNotification) notification);
				}

				storeNotifications(passedNotifications, allNotifications);
				scheduleStopCheck();
			}

		} catch (Exception ex) {
			Logger.error(context, TAG, "Unhandled exception in onStartCommand", ex);
		}

		// START_STICKY is returned on every path, including after a caught exception.
		return START_STICKY;
	}

	private void handleInit(final Intent intent) {

		components.getTaskRunner().submit(new DeferredTask() {
			@Override
			public void run() {
				boolean requiresReinitialize = false;

				final SettingsStore settings = components.getPreferences();

				final Maybe<Boolean> optIn = settings.getOptIn();
				// enable_on_first_run only matters while no opt-in value has been stored; an
				// earlier explicit opt-out is kept.
				if (optIn.isAbsent() && intent.getBooleanExtra("enable_on_first_run", false)) {
					settings.setOptIn(true);
				}
				if (intent.hasExtra("cooldown_period")) {
					// A shorter cooldown than the stored one asks for a monitoring restart. Stored
					// 600 with new 300 gives true; stored 300 with new 600, or no stored value,
					// gives false.
					requiresReinitialize = !settings.getCooldownPeriod().isAbsent()
							&& settings.getCooldownPeriod().get() > intent.getIntExtra("cooldown_period", 0);
					settings.setCooldownPeriod(intent.getIntExtra("cooldown_period", 0));
				}
				if (intent.hasExtra("public_token")) {
					final Maybe<String> storedToken = settings.getApiKey();
					final String token = intent.getStringExtra("public_token");
					// A first token only sets the flag, so monitoring starts below. A changed
					// token instead submits reinitialize and clears the flag, which overrides a
					// restart asked for by the cooldown, since reinitialize restarts monitoring
					// itself.
					if (storedToken.isAbsent() || !storedToken.get().equals(token)) {
						requiresReinitialize = true;
						if (!storedToken.isAbsent()) {
							reinitialize();
							requiresReinitialize = false;
						}
						settings.setApiKey(token);
					}
				}

				if (requiresReinitialize) {
					startMonitoring();
				}
			}
		});
	}

	/**
	 * Events are uploaded first. Only in the done callback is the monitor stopped, the
	 * notifications cleared and monitoring started again.
	 */
	private void reinitialize() {
		components.getTaskRunner().submit(new DeferredTask() {
			@Override
			public void run() {
				final Monitor monitor = components.getMonitor();
				monitor.uploadEvents(new Monitor.DoneCallback() {
					@Override
					public void onDone() {
						monitor.stop();
						components.getNotificationHandler().clear();
						startMonitoring();
					}
				});
			}
		});
	}

	private void storeNotifications(final List<FilterableNotification> filteredNotifications, final List<FilterableNotification> allNotifications) {
		components.getTaskRunner().submit(new DeferredTask() {
			@Override
			public void run() {
				components.getNotificationHandler().onNotifications(filteredNotifications, allNotifications);
			}
		});
	}

	private void cancelAlarm(String action) {
		PendingIntentFactory pendingIntentFactory = components.getPendingIntentFactory();
		// FLAG_NO_CREATE turns this into a lookup with the same request code 0 and intent used
		// when scheduling. A null result means there is nothing to cancel.
		PendingIntent pending = pendingIntentFactory.getServiceIntent(0, new Intent(action, null, context, PlotBackgroundService.class), PendingIntent.FLAG_NO_CREATE);
		if (pending != null) {
			// The PendingIntent is cancelled as well as the alarm, so the intent itself is removed
			// and not only its scheduled firing.
			pendingIntentFactory.cancelAlarm(pending);
			pending.cancel();
		}
	}

	private void cancelLocationRequest() {
		cancelAlarm(qualify(context, ACTION_LOCATION_REQUEST));
	}

	private void handleClickedNotification(final FilterableNotification notification, final PendingIntent pendingIntent) {
		(new Object[1])[0] = notification.getId();
		components.getTaskRunner().submit(new DeferredTask() {
			@Override
			public void run() {
				components.getNotificationHandler().openNotification(notification, pendingIntent);
			}
		});
	}

	private void disable() {
		// Runs before the deferred work and replaces the location-request PendingIntent through
		// FLAG_CANCEL_CURRENT; stopMonitoring cancels it once the upload finishes.
		scheduleLocationRequest();
		components.getTaskRunner().submit(new DeferredTask() {
			@Override
			public void run() {
				// The disable event is saved only when switching from opted in to opted out, so
				// repeated disables record nothing.
				final boolean optIn = components.getPreferences().getOptIn().getOrDefault(false);
				if (optIn) {
					final Date disableStart = components.getClock().now();
					final ClientInfo idGenerator = components.getIdGenerator();
					components.getEventStore().saveEventSimple(idGenerator.randomId(), "disable_service", disableStart);
				}

				Logger.debug(context, TAG, "Disabling Plot plugin.");
				components.getPreferences().setOptIn(false);

				// Monitoring stops only after the event upload reports done.
				components.getMonitor().uploadEvents(new Monitor.DoneCallback() {
					@Override
					public void onDone() {
						stopMonitoring();
					}
				});
			}
		});
	}

	private void enable() {
		components.getTaskRunner().submit(new DeferredTask() {
			@Override
			public void run() {
				// Mirrors disable: the enable event is saved only on a switch to opted in.
				// Monitoring itself starts in onStartCommand, which falls through after enable().
				final boolean optIn = components.getPreferences().getOptIn().getOrDefault(false);
				if (!optIn) {
					final Date enableStart = components.getClock().now();
					final ClientInfo idGenerator = components.getIdGenerator();
					components.getEventStore().saveEventSimple(idGenerator.randomId(), "enable_service", enableStart);
				}

				Logger.debug(context, TAG, "Enabling Plot plugin.");
				components.getPreferences().setOptIn(true);
			}
		});
	}

	private boolean isLocationRequestScheduled() {
		PendingIntentFactory pendingIntentFactory = components.getPendingIntentFactory();
		// Pure existence check: reports whether a location-request PendingIntent with request code
		// 0 is currently held.
		return pendingIntentFactory.getServiceIntent(0, new Intent(qualify(context, ACTION_LOCATION_REQUEST), null, context, PlotBackgroundService.class), PendingIntent.FLAG_NO_CREATE) != null;
	}

	private void scheduleLocationRequest() {
		PendingIntentFactory pendingIntentFactory = components.getPendingIntentFactory();
		pendingIntentFactory.getServiceIntent(0, new Intent(qualify(context, ACTION_LOCATION_REQUEST), null, context, PlotBackgroundService.class), PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private void startMonitoring() {
		components.getTaskRunner().submit(new DeferredTask() {

			@Override
			public void run() {
				// Device state is reported even when opted out. Location updates are requested
				// only when opted in; otherwise the service goes straight to a stop check.
				components.getDeviceStateReporter().execute();
				if (components.getPreferences().getOptIn().getOrDefault(false)) {
					components.getLocationUpdater().requestUpdates(refreshCallback);
				} else {
					scheduleStopCheck();
				}
			}
		});
	}

	private void stopMonitoring() {
		// The location alarm is cancelled synchronously, before the watchdog stop runs on the task
		// runner.
		cancelLocationRequest();
		components.getTaskRunner().submit(new DeferredTask() {
			@Override
			public void run() {
				components.getWatchdog().stop();
				scheduleStopCheck();
			}
		});
	}

	private void checkWatchdog() {
		components.getTaskRunner().submit(new DeferredTask() {
			@Override
			public void run() {
				// The watchdog is checked only when opted in. When opted out, nothing here or in
				// onStartCommand schedules a stop.
				if (components.getPreferences().getOptIn().getOrDefault(false)) {
					components.getWatchdog().check(refreshCallback);
				}
			}
		});
	}

	// Stops the service shortly afterwards unless the task runner is still busy
	private void scheduleStopCheck() {
		// Only one stop check is pending at a time; a newer call replaces the older one and
		// restarts the 500 ms delay.
		if (pendingTask != null) {
			pendingTask.cancel();
		}

		pendingTask = new TimerTask() {
			@Override
			public void run() {
				// If the runner is still active, the service keeps running, and a later
				// scheduleStopCheck, for example from refreshCallback, has to try again.
				if (!components.getTaskRunner().isActive()) {
					stopSelf();
				}
				// The timer is torn down in both cases, so its thread ends and the next call
				// creates a new Timer.
				timer.cancel();
				timer = null;
				pendingTask = null;
			}
		};
		if (timer == null) {
			timer = new Timer();
		}

		timer.schedule(pendingTask, STOP_DELAY);
	}
}
