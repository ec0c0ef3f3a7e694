package com.calravik.retail.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.platform.ServicePreferences;
import com.calravik.retail.android.internal.storage.DatabaseHelper;
import com.calravik.retail.android.internal.storage.EventDatabase;
import com.calravik.retail.android.internal.storage.SettingsDao;
import com.calravik.retail.android.internal.store.SettingsStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.ClientApiServer;

/**
 * Android's part in a run of part 002: it delivers the intents the SDK starts services with,
 * fires alarms, gives the device a location, and reads back what the SDK stored.
 */
final class PlotHost {
    final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlotBackgroundService> service;
    private int startId;

    PlotHost() throws Exception {
        // A new app process: Plot's static instance from an earlier run is gone.
        Field instance = Plot.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The client API stand-in, on a free loopback port, with the SDK pointed at it. */
    static ClientApiServer startClientApi() throws java.io.IOException {
        ClientApiServer server = ClientApiServer.start(0, java.nio.file.Paths.get("../stubs/data/client-api.json"));
        System.setProperty("plot.api.url", server.url());
        return server;
    }

    /** Runs the main looper and delivers started services until the condition holds. */
    void settle(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (true) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
            Thread.sleep(20);
        }
    }

    /** Lets the queued work run for a while, for checks that something does not happen. */
    void settleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        settle(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    void deliver(Intent intent) {
        if (PlotBackgroundService.class.getName().equals(intent.getComponent().getClassName())) {
            if (service == null) {
                service = Robolectric.buildService(PlotBackgroundService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        } else {
            startOther(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void startOther(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarm set for plot.internal.&lt;name&gt;, or null. */
    ScheduledAlarm alarm(String name) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ((app.getPackageName() + ".plot.internal." + name).equals(intent.getAction())
                    && !shadowOf(alarm.operation).isCanceled()) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm goes off: Android starts the service with its intent. */
    void fire(ScheduledAlarm alarm) {
        deliver(shadowOf(alarm.operation).getSavedIntent());
    }

    void giveLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(new Date().getTime());
        shadowOf(manager).simulateLocation(location);
    }

    /** What the SDK stored, or null before its database is set up. */
    <T> T stored(Function<SettingsStore, T> read) {
        java.io.File file = app.getDatabasePath("_plot");
        if (!file.exists()) {
            return null;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            if (db.getVersion() == 0) {
                return null;
            }
        } finally {
            db.close();
        }
        return read.apply(settings());
    }

    SettingsStore settings() {
        return new SettingsDao(new DatabaseHelper(app, "_plot"), new ServicePreferences(app, "_plotSettings"), app, "_plotSettings");
    }

    /** The events recorded: those still stored and those the client API got. */
    List<String> eventTypes(ClientApiServer server) {
        List<String> types = new ArrayList<String>();
        if (stored(SettingsStore::getDeviceId) == null) {
            return types;
        }
        for (Event event : new EventDatabase(new DatabaseHelper(app, "_plot")).getEvents()) {
            types.add(event.getType());
        }
        for (JsonObject event : server.eventsOf(settings().getDeviceId().getOrDefault(""))) {
            types.add(event.get("eventType").getAsString());
        }
        return types;
    }
}
