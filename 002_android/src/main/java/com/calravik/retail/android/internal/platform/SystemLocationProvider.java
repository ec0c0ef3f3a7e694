/*
 * Supplies one location fix to a callback. requestLocation first tries the last known gps and
 * network fixes, keeping one only if it is at most 15 seconds old and accurate to 100 meters or
 * better. Failing that, a SingleLocationListener subscribes to live updates. It reports the first
 * good fix at once, or at a 20-second deadline reports the most accurate weak fix, or absent if
 * none arrived. A TimerTask's cancel() acts as a gate: only the path whose cancel succeeds goes on
 * to report.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.LocationProvider.LocationCallback;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class SystemLocationProvider implements com.calravik.retail.android.internal.store.LocationProvider {

	private final LocationManager locationManager;
	private final Context context;
	private final Clock clock;

	public SystemLocationProvider(LocationManager locationManager, Clock clock, Context context) {
		this.locationManager = locationManager;
		this.clock = clock;
		this.context = context;
	}

	@Override
	public void requestLocation(LocationCallback callback) {
		List<String> enabledProviders = locationManager.getProviders(true);

		Location gpsLocation = null;
		Location networkLocation = null;

		// Each provider is queried only when enabled; getLastKnownLocation may still return null,
		// which pickBestLocation handles.
		if (enabledProviders.contains("gps")) {
			gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		if (enabledProviders.contains("network")) {
			networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		Location best = pickBestLocation(gpsLocation, networkLocation);

		if (best != null) {
			callback.onLocation(new Some<>(best));
		} else {
			// The listener registers itself in its constructor and needs no stored reference; it
			// delivers its result later through the callback.
			new SingleLocationListener(locationManager, callback);
		}
	}

	@Override
	public boolean isAvailable() {
		// Availability depends only on the network provider being enabled, not on gps.
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Be resilient against potential invalid locations.
	 */
	private Location pickBestLocation(Location gpsLocation, Location networkLocation) {
		// cutoff is now minus 15 seconds: at 12:00:30 a fix stamped 12:00:10 is discarded as
		// stale.
		Calendar cutoff = clock.getCalendar();
		cutoff.add(Calendar.SECOND, -15);

		if (networkLocation != null && (networkLocation.getTime() < cutoff.getTimeInMillis() ||
				networkLocation.getAccuracy() > 100.0F)) {
			networkLocation = null;
		}

		if (gpsLocation != null && (gpsLocation.getTime() < cutoff.getTimeInMillis() ||
				gpsLocation.getAccuracy() > 100.0F)) {
			gpsLocation = null;
		}

		// When one or both fixes were discarded, the survivor is returned, or null if neither
		// remains, which sends requestLocation to live updates.
		if (gpsLocation == null || networkLocation == null) {
			if (gpsLocation != null) {
				return gpsLocation;
			}
			return networkLocation;
		}

		// When both are valid, the smaller accuracy radius wins; on a tie the network fix is
		// chosen, so 20 m each returns networkLocation.
		if (gpsLocation.getAccuracy() < networkLocation.getAccuracy()) {
			return gpsLocation;
		}

		return networkLocation;
	}

	private class SingleLocationListener implements android.location.LocationListener {

		private final LocationManager locationManager;
		private final LocationCallback callback;
		/**
		 * Set once to now plus 20 seconds. Every rescheduled TimeoutTask uses this same deadline,
		 * so a weak fix never extends the wait.
		 */
		private final Date deadline;
		private final Timer timer;

		/**
		 * The most accurate fix seen so far whose accuracy is worse than 100 m; it is carried into
		 * the deadline result.
		 */
		private Location bestLocation;
		/**
		 * The task currently armed for the deadline; its cancel() result decides which path
		 * delivers.
		 */
		private TimerTask timeoutTask;

		public SingleLocationListener(LocationManager manager, LocationCallback callback) {
			this.callback = callback;
			this.locationManager = manager;

			Calendar calendar = clock.getCalendar();
			calendar.add(Calendar.SECOND, 20);
			deadline = calendar.getTime();
			timer = new Timer();
			// Armed before any updates are requested, so a listener that never receives a fix
			// still reports absent at the deadline.
			timeoutTask = new TimeoutTask(Optionals.<Location>absent());
			timer.schedule(timeoutTask, deadline);

			this.bestLocation = null;

			boolean hasListener = false;
			if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// A minTime and minDistance of 0 ask for every update the provider produces.
				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
				hasListener = true;
			}

			if (manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
				manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
				hasListener = true;
			}

			if (isEmulator()) {
				Location fakeLocation = new Location("test");
				fakeLocation.setAccuracy(200);
				fakeLocation.setTime(clock.getCalendar().getTimeInMillis());
				fakeLocation.setLatitude(52.2f);
				fakeLocation.setLongitude(4.1f);

				// The test fix has accuracy 200, so it goes through the weak-fix branch and
				// becomes the result at the deadline unless a better fix arrives.
				onLocationChanged(fakeLocation);
				hasListener = true;
			}

			// With no source at all, the deadline task is cancelled and absent is reported at once
			// instead of after 20 seconds.
			if (!hasListener) {
				if (timeoutTask.cancel()) {
					cancelTimer();
					callback.onLocation(Optionals.<Location>absent());
				}
			}
		}

		/**
		 * Detects an emulator build, which is given a fixed test location.
		 */
		private static boolean isEmulator() {
			return "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT);
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location == null) {
				return;
			}

			// Discard locations older than 15 seconds
			Calendar cutoff = clock.getCalendar();
			cutoff.add(Calendar.SECOND, -15);
			if (location.getTime() < cutoff.getTimeInMillis()) {
				return;
			}

			// An imprecise location only replaces a less precise one and waits for the deadline
			if (location.getAccuracy() > 100.0F) {
				// Evaluated left to right, so cancel() runs only when the new fix is more
				// accurate. A best of 300 m followed by 150 m replaces it and re-arms the deadline
				// with the 150 m fix; a later 250 m fix is ignored. If cancel() fails, the
				// deadline task has already run and the fix is dropped.
				if ((bestLocation == null || bestLocation.getAccuracy() > location.getAccuracy()) && timeoutTask.cancel()) {
					if (bestLocation == null || bestLocation.getAccuracy() > location.getAccuracy()) {
						bestLocation = location;
					}
					timeoutTask = new TimeoutTask(new Some<>(bestLocation));
					timer.schedule(timeoutTask, this.deadline);
				}
				return;
			}

			// A fix within 100 m ends the wait at once: updates stop, and a TimeoutTask runs
			// directly on this thread to deliver the fix and cancel the timer.
			if (timeoutTask.cancel()) {
				this.bestLocation = location;
				stopUpdates();
				(new TimeoutTask(new Some<>(location))).run();
			}
		}

		public void stopUpdates() {
			locationManager.removeUpdates(this);
		}

		public void cancelTimer() {
			timer.cancel();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		private class TimeoutTask extends TimerTask {

			public TimeoutTask(Maybe<Location> location) {
				// A Maybe is required; no location is expressed as an absent Maybe, never as null.
				if (location == null) throw new NullPointerException();
				this.location = location;
			}

			private final Maybe<Location> location;

			@Override
			public void run() {
				try {
					// Both run before the callback so that no further updates or deadline firings
					// follow. An exception from them or from the callback is logged, not thrown on
					// the timer or location thread.
					stopUpdates();
					cancelTimer();

					callback.onLocation(this.location);
				} catch (Exception ex) {
					Logger.error(context, "Plot/SystemLocationDao", "Error in location callback", ex);
				}
			}
		}
	}
}
