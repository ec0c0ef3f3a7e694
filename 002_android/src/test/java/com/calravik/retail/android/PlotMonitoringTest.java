/*
 * Drives the SDK end to end under Robolectric. Each test builds a fresh PlotHost, sets a location
 * or beacons, starts the SDK (mostly through start) and then calls host.settle with a condition on
 * alarms, notifications, started activities or server events. One ClientApiServer serves the whole
 * class and receives the uploads, which uploaded and host.eventTypes read back. Alarms are fired
 * by hand with host.fire, and intents go in through host.deliver or a broadcast.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.SystemClock;

import com.calravik.retail.android.internal.storage.DatabaseHelper;
import com.calravik.retail.android.internal.storage.EventDatabase;
import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Some;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.ClientApiServer;

@RunWith(RobolectricTestRunner.class)
public class PlotMonitoringTest {
    private static ClientApiServer server;
    private PlotHost host;

    /** The app's filter: shows only the south hall, as a notification of its own. */
    public static final class HallFilter extends NotificationFilterReceiver {
        @Override
        public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {
            // Only notifications that pass the id check are returned, so the north hall and any
            // other id are dropped; the test intent check at the end of
            // theAppsFilterDecidesWhatIsShown relies on that.
            List<FilterableNotification> shown = new ArrayList<FilterableNotification>();
            for (FilterableNotification notification : notifications) {
                if (notification.getId().equals("hall-south")) {
                    Intent open = new Intent("com.example.OPEN_SOUTH_HALL");
                    // Replaces the SDK's notification with one titled "Our own" whose click starts
                    // the app's own action, which the test then expects; apps targeting Android 12
                    // or later must state a PendingIntent's mutability.
                    notification.setNotification(new Notification.Builder(this, "sales")
                            .setContentTitle("Our own").setSmallIcon(android.R.drawable.star_on)
                            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                            .build());
                    shown.add(notification);
                }
            }
            return shown;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = PlotHost.startClientApi();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        host = new PlotHost();
        BeaconManager.putInRange();
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void start(String token) throws InterruptedException {
        Plot.init(host.app, new PlotConfiguration(token));
        // Init counts as done once a location_request alarm exists, meaning a first cycle has
        // scheduled the next one.
        host.settle("a first cycle", () -> host.alarm("location_request") != null);
    }

    private List<String> uploaded(String field) {
        List<String> values = new ArrayList<String>();
        // A device id not yet stored falls back to an empty id.
        for (JsonObject event : server.eventsOf(host.settings().getDeviceId().getOrDefault(""))) {
            values.add(event.get(field).getAsString());
        }
        return values;
    }

    @Test
    public void aCycleShowsTheMatchedGeofenceAndAClickOpensItsUri() throws Exception {
        // The demo token's geofence must match here, since the test expects its "station shop"
        // text.
        host.giveLocation(52.3791, 4.9003);
        start("demo-token");
        host.settle("the notification", () -> shadowOf(notifications()).size() == 1);

        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Plot", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Welcome at the station shop", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Example: an alarm due at elapsed 150_000 ms while the clock reads 90_000 gives a wait of
        // 60_000, inside the accepted 30 s to 10 min.
        long wait = host.alarm("location_request").triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue("next location in " + wait + " ms", wait >= 30_000 && wait <= 600_000);
        host.settle("the events", () -> host.eventTypes(server).containsAll(List.of("location_acquired", "notification_sent")));

        // A click on the notification must open the geofence's URI as ACTION_VIEW.
        shown.contentIntent.send();
        host.settle("the open broadcast", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://shop.example/station", open.getDataString());
        // The same saved intent is delivered again and opens the page a second time, yet only one
        // notification_viewed event may reach the server.
        host.deliver(shadowOf(shown.contentIntent).getSavedIntent());
        host.settle("the second open", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        assertEquals(1, Collections.frequency(host.eventTypes(server), "notification_viewed"));
    }

    @Test
    public void anOpenedNotificationWithoutDataOpensTheApp() throws Exception {
        // Registers a launcher activity so the app has a main activity to open.
        ComponentName main = new ComponentName(host.app, "com.example.shop.MainActivity");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        // The open action goes out as a broadcast to the app's own package, for a notification
        // with an empty third field; the launcher activity must start in place of a view.
        Intent opened = new Intent(host.app.getPackageName() + ".plot.OpenNotification").setPackage(host.app.getPackageName());
        opened.putExtra("notification", new FilterableNotification("hall-south", "South", "", 51.5, 5.5, "enter", 0));
        host.app.sendBroadcast(opened);
        host.settle("the app to open", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        assertEquals(main, shadowOf(host.app).getNextStartedActivity().getComponent());
    }

    @Test
    public void withoutALocationOldEventsAreUploadedAndTheNextAlarmSet() throws Exception {
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is turned off, so the cycle gets no location.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        start("demo-token");
        // An event dated 2 h back (7_200_000 ms) goes into the SDK's own database after start, so
        // only the fired cycle can upload it.
        new EventDatabase(new DatabaseHelper(host.app, "_plot"))
                .saveEventSimple("old-event", "phone_state", new Date(System.currentTimeMillis() - 2 * 3600_000L));
        ScheduledAlarm alarm = host.alarm("location_request");
        host.fire(alarm);

        host.settle("the old event upload", () -> uploaded("localId").contains("old-event"));
        // The reference check needs a new alarm object, so the cycle must have scheduled again
        // rather than left the old alarm.
        host.settle("the next alarm", () -> host.alarm("location_request") != null && host.alarm("location_request") != alarm);
        assertTrue(!host.eventTypes(server).contains("location_acquired"));
    }

    @Test
    public void aBeaconInRangeShowsItsTrigger() throws Exception {
        // Reports Bluetooth LE as present for beacon ranging.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BeaconManager.putInRange(new Beacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 10, 1, 1.0, -60, "00:11:22:33:44:55", null),
                new Beacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 10, 2, 1.0, -60, "00:11:22:33:44:56", null));
        host.giveLocation(48.8584, 2.2945);
        start("demo-token");
        // The first cycle only stores the beacon triggers, so no notification is shown yet.
        host.settle("the beacon triggers", () -> new Some<>("e2c56db5-dffb-48d2-b060-d0f5a71096e0").equals(host.stored(SettingsStore::getBeaconUuid)));
        assertEquals(0, shadowOf(notifications()).size());

        host.giveLocation(48.8584, 2.2945);
        // A second cycle, fired by hand, is what shows the beacon's notification.
        host.fire(host.alarm("location_request"));
        host.settle("the beacon notification", () -> shadowOf(notifications()).size() == 1);
        assertEquals("You are at the entrance",
                shadowOf(notifications()).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theAppsFilterDecidesWhatIsShown() throws Exception {
        // Registers HallFilter as a service of the app's package, so the SDK finds the app's
        // filter.
        ServiceInfo filter = new ServiceInfo();
        filter.name = HallFilter.class.getName();
        filter.packageName = host.app.getPackageName();
        shadowOf(host.app.getPackageManager()).addOrUpdateService(filter);
        host.giveLocation(51.5, 5.5);
        start("hall-token");

        host.settle("the filtered notification", () -> shadowOf(notifications()).size() == 1);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Our own", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        shown.contentIntent.send();
        host.settle("the app's own intent", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        assertEquals("com.example.OPEN_SOUTH_HALL", shadowOf(host.app).getNextStartedActivity().getAction());

        List<FilterableNotification> offered = List.of(
                new FilterableNotification("hall-north", "North", "", 51.5, 5.5, "enter", 0),
                new FilterableNotification("hall-south", "South", "", 51.5, 5.5, "enter", 0));
        // The test intent runs HallFilter directly on a given list; of north and south, only south
        // may come back.
        Intent test = NotificationFilterReceiver.createTestFilterIntent(offered);
        test.setClass(host.app, HallFilter.class);
        host.deliver(test);
        List<FilterableNotification> passed = NotificationFilterReceiver.getTestedNotificationsForIntent(test);
        assertNotNull(passed);
        assertEquals(List.of(offered.get(1)), passed);
    }

    @Test
    public void theWatchdogForcesACycleWhenTheLastSyncIsOldAndRecordsItsWarning() throws Exception {
        host.giveLocation(48.8584, 2.2945);
        start("demo-token");
        // Last sync set 20 min back, 1_200_000 ms before now.
        long old = System.currentTimeMillis() - 20 * 60_000L;
        host.settings().setLastSync(old);

        // The watchdog must force a cycle, which moves last sync forward, and log a warning that
        // is uploaded as an error event.
        host.fire(host.alarm("watchdog"));
        host.settle("the forced cycle", () -> host.settings().getLastSync().get() > old);
        host.settle("the warning as an error event", () -> host.eventTypes(server).contains("error"));

        // After opting out, a watchdog intent sent straight to the service must leave last sync at
        // the old value.
        Plot.disable();
        host.settle("opt-out", () -> new Some<>(false).equals(host.stored(SettingsStore::getOptIn)));
        host.settings().setLastSync(old);
        host.deliver(new Intent(host.app.getPackageName() + ".plot.internal.watchdog", null, host.app, PlotBackgroundService.class));
        // Nothing is expected to change, so the test waits a set time in place of a condition.
        host.settleFor(500);
        assertEquals(new Some<>(old), host.settings().getLastSync());
    }

    @Test
    public void atMostThirtyErrorEventsAreKept() throws Exception {
        host.giveLocation(48.8584, 2.2945);
        start("demo-token");
        // 35 warnings, five more than the 30 error events the server may hold.
        for (int i = 0; i < 35; i++) {
            Logger.warn(host.app, "Plot/Test", "warning %d", i);
        }
        assertEquals(30, Collections.frequency(host.eventTypes(server), "error"));
    }
}
