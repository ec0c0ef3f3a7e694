/*
 * Chooses how many seconds to wait before the next location request. When a fix has a known
 * distance to the nearest stored point, the motion state, charging and speed pick the wait;
 * otherwise the maximum is used. The result is then raised to any remaining cooldown and clamped
 * to the 30 to 600 second range.
 */
package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.store.ChargingStateChecker;
import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.ConfigStore;
import com.calravik.retail.android.internal.store.GeoStore;
import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.Calendar;

public final class LocationIntervalCalculator implements LocationSource {

    private final ConfigStore motionDetector;
    private final GeoStore nearestLocator;
    private final ChargingStateChecker chargingStateChecker;
    private final SettingsStore preferences;
    private final Clock clock;

    private final int minIntervalSeconds;
    private final int maxIntervalSeconds;
    private final double maxAccuracyMeters;
    private final double safetyFactor;
    private final double maxSpeed;

    public LocationIntervalCalculator(ConfigStore motionDetector, GeoStore nearestLocator, ChargingStateChecker chargingStateChecker, SettingsStore preferences, Clock clock) {
        this.motionDetector = motionDetector;
        this.nearestLocator = nearestLocator;
        this.chargingStateChecker = chargingStateChecker;
        this.preferences = preferences;
        this.clock = clock;

        // 30 seconds, 10 minutes
        minIntervalSeconds = 30;
        maxIntervalSeconds = 60 * 10;

        // Fixes less accurate than 1500 metres skip the distance calculation and keep the maximum
        // interval.
        maxAccuracyMeters = 1500;
        safetyFactor = 1.5;
        // This is 50 km/h converted to metres per second, about 13.9. At or above this speed the
        // interval stays at the maximum unless the device is charging.
        maxSpeed = 50.0 * 5.0 / 18.0;
    }

    @Override
    public double getNextInterval(Maybe<Location> locationResult) {
        double interval = maxIntervalSeconds;

        if(!locationResult.isAbsent()) {
            Location location = locationResult.get();

            Maybe<Double> distance = nearestLocator.getDistanceTo(location);
            if(!distance.isAbsent()) {
                // A stalled position takes precedence over charging, so the interval stays at 600
                // even while charging.
                if(motionDetector.isStalled()) {
                    // the position is stalled, just check every max interval
                } else if(motionDetector.hasEnoughLocations()) {
                    // ensure speed is positive, otherwise we may produce a negative interval below
                    // the minimal speed is 0.5 (meters/second) = 1.8 km/h
                    double speed = Math.max(motionDetector.averageSpeed(), 0.5);

                    // Charging picks the 30-second minimum regardless of speed or accuracy.
                    if(chargingStateChecker.isCharging()) {
                        interval = minIntervalSeconds;
                    } else if(speed < maxSpeed && location.getAccuracy() <= maxAccuracyMeters) {
                        // time to cover the distance to the nearest location, divided by the safety factor
                        interval = calculateInterval(distance.get(), speed);
                    }
                } else {
                    // we can't decide yet; at least one location is missing
                    interval = minIntervalSeconds;
                }
            }
        }

        // The order matters: the cooldown can only lengthen the wait, and the clamp applies after
        // it. For example, an interval of 30 with 180 s of cooldown left gives 180, while 900
        // would be cut to 600.
        double wait = Math.max(getSnoozeRemaining(), interval);
        wait = Math.max(minIntervalSeconds, wait);
        wait = Math.min(maxIntervalSeconds, wait);

        return wait;
    }

    private double calculateInterval(double distance, double speed) {
        // For example, 900 m at 2 m/s gives 900 / 2 / 1.5 = 300 s. At the 0.5 floor the same
        // distance gives 1200, which is later clamped to 600.
        return distance / speed / safetyFactor;
    }

    private double getSnoozeRemaining() {

        int snoozeSeconds = preferences.getEffectiveCooldownPeriod().getOrDefault(0);
        if(snoozeSeconds <= 0) {
            return 0;
        }

        Maybe<Long> until = preferences.getLastMatchTime();
        if(until.isAbsent()) {
            return 0;
        }
        Calendar now = clock.getCalendar();
        Calendar snoozeUntil = clock.getCalendar();
        snoozeUntil.setTimeInMillis(until.get());
        // A last match in the future yields no cooldown.
        if(now.before(snoozeUntil)) {
            return 0;
        }

        snoozeUntil.add(Calendar.SECOND, snoozeSeconds);

        // Returns the cooldown end minus now, truncated to whole seconds by long division: a 300 s
        // cooldown and a match 120 s ago give 180. Once the cooldown has passed, the value is
        // negative and the caller's max discards it.
        return (snoozeUntil.getTimeInMillis() - now.getTimeInMillis()) / 1000;
    }
}
