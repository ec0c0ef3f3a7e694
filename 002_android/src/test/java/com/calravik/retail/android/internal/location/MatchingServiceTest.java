/*
 * Tests MatchingService's rules for showing triggers on the SDK's real SQLite stores in the
 * "_plot" database. Every method of the test Clock reads the field now, so a test moves time by
 * adding to it. A presenter that records ids into shown takes the place of real notifications.
 * match clears shown, runs one onRegionEvents pass and returns a copy, while geofences are saved
 * through load and beacon regions through beacons.saveRegions before each pass.
 */
package com.calravik.retail.android.internal.location;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.CooldownGroup;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.platform.DeviceInfoProvider;
import com.calravik.retail.android.internal.platform.ServicePreferences;
import com.calravik.retail.android.internal.platform.UuidGenerator;
import com.calravik.retail.android.internal.storage.BeaconDatabase;
import com.calravik.retail.android.internal.storage.CooldownDatabase;
import com.calravik.retail.android.internal.storage.DatabaseHelper;
import com.calravik.retail.android.internal.storage.EventDatabase;
import com.calravik.retail.android.internal.storage.NotificationDao;
import com.calravik.retail.android.internal.storage.SettingsDao;
import com.calravik.retail.android.internal.storage.SqliteNotificationStore;
import com.calravik.retail.android.internal.storage.SqliteOpenedNotifications;
import com.calravik.retail.android.internal.store.beacon.BeaconData;
import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.NotificationPresenter;
import com.calravik.retail.android.internal.util.NotificationConverter;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The matching rules, on the SDK's own stores, with a clock the test moves.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchingServiceTest {
    /**
     * INSIDE sits on SHOP; OUTSIDE is 0.1° of latitude, about 11 km, north of it.
     */
    private static final GeoLocation SHOP = new GeoLocation(52.0, 5.0);
    private static final LocationWithAccuracy INSIDE = new LocationWithAccuracy(52.0, 5.0, 10);
    private static final LocationWithAccuracy OUTSIDE = new LocationWithAccuracy(52.1, 5.0, 10);

    private final List<String> shown = new ArrayList<String>();
    /**
     * Milliseconds; elapsedRealtime, getCalendar and now all read it, so elapsed time and calendar
     * time move together.
     */
    private long now = 1_800_000_000_000L;
    private NotificationDao geofences;
    private BeaconDatabase beacons;
    private SettingsDao settings;
    private MatchingService matching;
    private NotificationConverter converter;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Clock clock = new Clock() {
            @Override
            public long elapsedRealtime() {
                return now;
            }

            @Override
            public Calendar getCalendar() {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTimeInMillis(now);
                return calendar;
            }

            @Override
            public Date now() {
                return new Date(now);
            }
        };
        DatabaseHelper db = new DatabaseHelper(app, "_plot");
        EventDatabase events = new EventDatabase(db);
        SqliteOpenedNotifications opened = new SqliteOpenedNotifications(db);
        SqliteNotificationStore ids = new SqliteNotificationStore(clock, db);
        geofences = new NotificationDao(ids, db);
        beacons = new BeaconDatabase(ids, db);
        settings = new SettingsDao(db, new ServicePreferences(app, "_plotSettings"), app, "_plotSettings");
        CooldownDatabase cooldowns = new CooldownDatabase(db);
        NotificationPresenter presenter = new NotificationPresenter() {
            @Override
            public void show(FilterableNotification notification) {
                shown.add(notification.getId());
            }

            @Override
            public void cancelAll() {
            }
        };
        // The converter is a static field of FilterableNotification (get(null) reads a static);
        // the test reuses it so its notifications come from the same converter the service gets.
        Field field = FilterableNotification.class.getDeclaredField("converter");
        field.setAccessible(true);
        converter = (NotificationConverter) field.get(null);
        matching = new MatchingService(new UuidGenerator(), geofences, beacons, ids, opened, presenter, clock,
                settings, events, new DeviceInfoProvider(app), cooldowns, converter, app);
    }

    private static Geofence geofence(String id, String trigger, int dwellingMinutes, List<Timespan> timespans,
                                          CooldownGroup... groups) {
        // Only "exit" sets the flag; "enter" and "dwelling" both pass false and differ only in
        // dwellingMinutes.
        return new Geofence(id, SHOP, id + " message", timespans, "", 100, "exit".equals(trigger),
                dwellingMinutes, List.of(groups));
    }

    private void load(Geofence... triggers) {
        geofences.saveGeofences(List.of(triggers));
    }

    private List<String> match(LocationWithAccuracy location, BeaconData... inRange) {
        shown.clear();
        matching.onRegionEvents(location, List.of(inRange));
        // Copied because the next match clears shown.
        return new ArrayList<String>(shown);
    }

    @Test
    public void enterShowsInsideTheRangeOnly() {
        load(geofence("enter", "enter", 0, List.of()));
        assertEquals(List.of(), match(OUTSIDE));
        assertEquals(List.of("enter"), match(INSIDE));
    }

    @Test
    public void exitShowsOnceTheDeviceHasLeft() {
        load(geofence("exit", "exit", 0, List.of()));
        // Staying inside twice shows nothing; leaving then shows the exit.
        assertEquals(List.of(), match(INSIDE));
        assertEquals(List.of(), match(INSIDE));
        assertEquals(List.of("exit"), match(OUTSIDE));

        beacons.saveRegions(List.of(
                new Beacon("beacon-exit", 10, Optionals.<Integer>absent(), "m", List.of(), "", 10, true, 0, List.of())));
        // A beacon exit region shows nothing while a major 10 beacon is in range and shows on the
        // next pass without it; the geofence exit is not shown again while the device stays
        // outside.
        assertEquals(List.of(), match(OUTSIDE, new BeaconData(10, 1)));
        assertEquals(List.of("beacon-exit"), match(OUTSIDE));
    }

    @Test
    public void dwellShowsOnceTheMinutesHavePassedInside() {
        load(geofence("dwell", "dwelling", 5, List.of()));
        assertEquals(List.of(), match(INSIDE));
        // Dwelling 5 min: 4 min in is too soon, and 6 min in (4 + 2) shows.
        now += 4 * 60_000L;
        assertEquals(List.of(), match(INSIDE));
        now += 2 * 60_000L;
        assertEquals(List.of("dwell"), match(INSIDE));
    }

    @Test
    public void timespansLimitWhenATriggerCounts() {
        // past ended 1 min before now; current runs from 1 min before to 1 min after, so only "on"
        // counts.
        Timespan past = new Timespan(Optionals.<Date>absent(), new Some<>(new Date(now - 60_000L)));
        Timespan current = new Timespan(new Some<>(new Date(now - 60_000L)), new Some<>(new Date(now + 60_000L)));
        load(geofence("over", "enter", 0, List.of(past)), geofence("on", "enter", 0, List.of(current)));
        assertEquals(List.of("on"), match(INSIDE));
    }

    @Test
    public void appCooldownShowsOneAtATimeAndTheServerOverrideComesFirst() {
        // Read as seconds here: 300 s after a showing, 600 still holds back, but the override of
        // 60 no longer does. Both geofences match, yet only one shows per pass.
        settings.setCooldownPeriod(600);
        load(geofence("a", "enter", 0, List.of()), geofence("b", "enter", 0, List.of()));
        assertEquals(1, match(INSIDE).size());
        now += 300_000L;
        assertEquals(List.of(), match(INSIDE));

        settings.setCooldownPeriodOverride(new Some<>(60));
        assertEquals(1, match(INSIDE).size());
    }

    @Test
    public void aCooldownGroupHoldsBackItsOtherTriggers() {
        // Group of 3600 s: 1800 s after "first" nothing shows; 1800 + 1801 = 3601 s passes the
        // limit, so "second" shows.
        CooldownGroup coffee = new CooldownGroup("coffee", 3600);
        load(geofence("first", "enter", 0, List.of(), coffee));
        assertEquals(List.of("first"), match(INSIDE));
        load(geofence("second", "enter", 0, List.of(), coffee));
        now += 1800_000L;
        assertEquals(List.of(), match(INSIDE));
        now += 1801_000L;
        assertEquals(List.of("second"), match(INSIDE));
    }

    @Test
    public void theFiltersOwnNotificationDoesNotHoldBackTheChosenOnes() {
        Geofence chosen = geofence("chosen", "enter", 0, List.of());
        load(chosen);
        FilterableNotification own = new FilterableNotification("own", "made by the app", "", 52.0, 5.0, "enter", 0);
        List<FilterableNotification> offered = List.of(own, converter.toNotification(chosen));
        // The same list goes in as both arguments; "own" has no stored trigger, and only "chosen"
        // must reach the presenter.
        matching.onNotifications(offered, offered);
        assertEquals(List.of("chosen"), shown);
    }

    @Test
    public void aBeaconMatchesOnMajorAndOnMinorWhenItHasOne() {
        // any-minor has major 10 and no minor; minor-2 has major 11 and minor 2.
        beacons.saveRegions(List.of(
                new Beacon("any-minor", 10, Optionals.<Integer>absent(), "m", List.of(), "", 10, false, 0, List.of()),
                new Beacon("minor-2", 11, new Some<>(2), "m", List.of(), "", 10, false, 0, List.of())));
        // (11, 3) fits minor-2's major but not its minor, so nothing matches.
        assertEquals(List.of(), match(OUTSIDE, new BeaconData(11, 3)));
        List<String> both = match(OUTSIDE, new BeaconData(10, 7), new BeaconData(11, 2));
        // Sorted so the assertion doesn't depend on the order of matching.
        Collections.sort(both);
        assertEquals(List.of("any-minor", "minor-2"), both);
    }
}
