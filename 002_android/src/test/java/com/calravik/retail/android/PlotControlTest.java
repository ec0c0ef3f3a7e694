/*
 * Drives the public Plot API in Robolectric against one client API server that is started once for
 * the whole class. PlotHost delivers started services, fires alarms and reads back the SDK's
 * database. Each test begins with a fresh PlotHost. It calls static Plot methods and then uses
 * settle to wait until stored settings, alarms, toasts or events reach the expected state. Checks
 * that something does not happen use settleFor to let queued work run before asserting.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.util.Some;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ClientApiServer;

@RunWith(RobolectricTestRunner.class)
public class PlotControlTest {
    private static ClientApiServer server;
    private PlotHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        // startClientApi also points the SDK at the server through a system property, so it must
        // run before any Plot.init.
        server = PlotHost.startClientApi();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        host = new PlotHost();
        host.giveLocation(48.8584, 2.2945);
    }

    private void init(PlotConfiguration configuration) throws InterruptedException {
        Plot.init(host.app, configuration);
        // Plot.init returns before the configuration is stored; once the stored API key equals the
        // token, init has finished writing.
        host.settle("the init to be stored", () -> new Some<>(configuration.getPublicToken()).equals(host.stored(SettingsStore::getApiKey)));
    }

    @Test
    public void initStoresTheConfigurationAndStartsMonitoring() throws Exception {
        init(new PlotConfiguration("demo-token").setCooldownPeriod(60));

        assertNull(ShadowToast.getTextOfLatestToast());
        SettingsStore settings = host.settings();
        assertEquals(new Some<>(60), settings.getCooldownPeriod());
        assertEquals(new Some<>(true), settings.getOptIn());
        assertTrue(Plot.isEnabled());
        // Monitoring shows up as two alarms, found by the action suffix that PlotHost.alarm
        // matches.
        host.settle("monitoring", () -> host.alarm("location_request") != null && host.alarm("watchdog") != null);
        host.settle("the state events", () -> host.eventTypes(server).containsAll(List.of("phone_state", "location_services_state")));

        // A second init with another token must replace the stored API key.
        Plot.init(host.app, new PlotConfiguration("quiet-token"));
        host.settle("the new token", () -> new Some<>("quiet-token").equals(host.stored(SettingsStore::getApiKey)));
    }

    @Test
    public void firstRunOptInAppliesOnlyWhenNoneIsStored() throws Exception {
        init(new PlotConfiguration("demo-token").setEnableOnFirstRun(false));
        // With enable-on-first-run off and nothing stored, no opt-in is written at all, so
        // getOptIn stays absent.
        assertTrue(host.settings().getOptIn().isAbsent());
        assertFalse(Plot.isEnabled());

        Plot.enable();
        host.settle("opt-in", () -> new Some<>(true).equals(host.stored(SettingsStore::getOptIn)));
        Plot.init(host.app, new PlotConfiguration("demo-token").setEnableOnFirstRun(false));
        // settleFor gives the repeated init time to overwrite the opt-in set by enable, if it
        // would.
        host.settleFor(300);
        assertEquals(new Some<>(true), host.settings().getOptIn());
    }

    @Test
    public void blankOrNullTokenIsRefused() {
        // Null, empty and whitespace-only tokens must each make the constructor throw
        // IllegalArgumentException.
        for (String token : new String[] {null, "", "   "}) {
            try {
                new PlotConfiguration(token);
                fail("accepted " + token);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void integrationCheckNamesWhatIsMissing() throws Exception {
        // Removing the boot receiver makes the integration check in init name it in a toast.
        shadowOf(host.app.getPackageManager()).removeReceiver(new ComponentName(host.app, PlotBootReceiver.class));
        Plot.init(host.app, new PlotConfiguration("demo-token"));
        assertEquals("Plot integration error:\nUnable to find PlotBootReceiver, Plot won't automatically start after reboot",
                ShadowToast.getTextOfLatestToast());

        // This PlotHost is discarded; its constructor runs only to clear Plot's static instance,
        // so the next init runs the check again.
        new PlotHost();
        shadowOf(host.app.getPackageManager()).removeService(new ComponentName(host.app, PlotBackgroundService.class));
        Plot.init(host.app, new PlotConfiguration("demo-token"));
        assertEquals("Plot integration error:\nPlotBackgroundService not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enableAndDisableOptInAndOut() throws Exception {
        init(new PlotConfiguration("demo-token"));
        host.settle("monitoring", () -> host.alarm("location_request") != null && host.alarm("watchdog") != null);

        // isEnabled must change at once, while the opt-out, the alarm cancel and the disable event
        // arrive later.
        Plot.disable();
        assertFalse(Plot.isEnabled());
        host.settle("opt-out", () -> new Some<>(false).equals(host.stored(SettingsStore::getOptIn)));
        host.settle("monitoring to stop", () -> host.alarm("location_request") == null && host.alarm("watchdog") == null);
        host.settle("the disable event", () -> host.eventTypes(server).contains("disable_service"));

        // Counts the location_acquired events so far as a baseline; the test ends once a new cycle
        // adds one.
        long cycles = host.eventTypes(server).stream().filter("location_acquired"::equals).count();
        Plot.enable();
        assertTrue(Plot.isEnabled());
        host.settle("opt-in", () -> new Some<>(true).equals(host.stored(SettingsStore::getOptIn)));
        host.settle("the enable event", () -> host.eventTypes(server).contains("enable_service"));
        host.settle("monitoring to restart", () -> host.alarm("location_request") != null);
        host.settle("a cycle", () -> host.eventTypes(server).stream().filter("location_acquired"::equals).count() > cycles);
    }

    @Test
    public void onlyAShorterCooldownRestartsMonitoring() throws Exception {
        init(new PlotConfiguration("demo-token").setCooldownPeriod(60));
        host.settle("monitoring", () -> host.alarm("location_request") != null);
        // settleFor lets startup work finish, so it cannot set again the alarm that is cancelled
        // below.
        host.settleFor(300);

        Plot.setCooldownPeriod(120);
        host.settle("the longer cooldown", () -> new Some<>(120).equals(host.stored(SettingsStore::getCooldownPeriod)));
        // The alarm is cancelled by hand so that a reschedule is visible: going from 60 to 120
        // must leave it unset, while going from 120 to 30 must set it again.
        host.alarmManager().cancel(host.alarm("location_request").operation);
        host.settleFor(300);
        assertNull(host.alarm("location_request"));

        Plot.setCooldownPeriod(30);
        host.settle("the shorter cooldown", () -> new Some<>(30).equals(host.stored(SettingsStore::getCooldownPeriod)));
        host.settle("monitoring to restart", () -> host.alarm("location_request") != null);
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenEnabled() throws Exception {
        init(new PlotConfiguration("demo-token"));
        host.settleFor(300);
        // Clears the services started by init, so the checks below see only those started by the
        // boot broadcast.
        shadowOf(host.app).clearStartedServices();

        new PlotHost();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast but, unlike settle, not the started
        // services, so they stay queued to inspect.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The init service action comes first; the second, action-less start is the restart that
        // only an enabled SDK gets.
        assertEquals(host.app.getPackageName() + ".plot.internal.init_service", shadowOf(host.app).getNextStartedService().getAction());
        Intent restart = shadowOf(host.app).getNextStartedService();
        assertNotNull(restart);
        assertNull(restart.getAction());

        Plot.disable();
        host.settle("opt-out", () -> new Some<>(false).equals(host.stored(SettingsStore::getOptIn)));
        new PlotHost();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(host.app.getPackageName() + ".plot.internal.init_service", shadowOf(host.app).getNextStartedService().getAction());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void mailDebugLogSendsTheGzippedLogThatTheProviderServes() throws Exception {
        Plot.init(host.app, new PlotConfiguration("demo-token"));
        // This runs before init has stored anything, so no log exists yet and only the toast
        // appears.
        Plot.mailDebugLog();
        assertEquals("No log file is available.", ShadowToast.getTextOfLatestToast());

        host.settle("the init to be stored", () -> new Some<>("demo-token").equals(host.stored(SettingsStore::getApiKey)));
        Plot.mailDebugLog();
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        String authority = host.app.getPackageName() + ".plot.debuglogprovider";
        assertEquals("content://" + authority + "/gzip/plotdebug.log.gz", log.toString());

        ContentResolver resolver = host.app.getContentResolver();
        // The served file must be valid gzip whose text holds DEBUG log lines.
        try (InputStream in = new GZIPInputStream(resolver.openInputStream(log))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("DEBUG"));
        }
        // The provider must refuse write access and any other file name, each with
        // FileNotFoundException.
        assertRefused(() -> resolver.openFileDescriptor(log, "w"));
        assertRefused(() -> resolver.openFileDescriptor(Uri.parse("content://" + authority + "/gzip/other.log.gz"), "r"));
    }

    @Test
    public void mailDebugLogNeedsDebugOnTheService() throws Exception {
        PackageManager packageManager = host.app.getPackageManager();
        ServiceInfo service = packageManager.getServiceInfo(new ComponentName(host.app, PlotBackgroundService.class), PackageManager.GET_META_DATA);
        // Debug meta-data set to false makes mailDebugLog refuse with a toast instead of sending
        // mail.
        service.metaData.putBoolean("debug", false);
        shadowOf(packageManager).addOrUpdateService(service);
        Plot.init(host.app, new PlotConfiguration("demo-token"));
        Plot.mailDebugLog();
        assertEquals("This feature is only available when debug set on the PlotBackgroundService.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Lets assertRefused take a lambda that throws checked exceptions, which Runnable cannot do.
     */
    private interface Opening {
        void open() throws Exception;
    }

    /**
     * Passes only when the open throws FileNotFoundException; a normal return fails the test, and
     * any other exception propagates.
     */
    private static void assertRefused(Opening opening) throws Exception {
        try {
            opening.open();
            fail("opened");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void versionIsTheSdkVersion() {
        assertEquals("1.7.0", Plot.getVersion());
    }
}
