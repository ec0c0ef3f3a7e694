/*
 * Runs Plot end to end the way an app would. With Bluetooth LE on, a beacon in range and a GPS
 * fix, it calls init and waits for the first notification. It then gives a fresh fix and fires the
 * location_request alarm to get a second notification, and clicks the first one. It prints what
 * was shown, where the click leads, the delay until the next location request and the events the
 * client API received after disable.
 */
package com.calravik.retail.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;


import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ClientApiServer;

/**
 * The example of part 002: the host's part (client API stand-in, a location at the station shop,
 * the shop's entrance beacon in range), then Plot as an app runs it: init, two monitoring cycles,
 * a click on the notification.
 * Run: mvn -q test -pl 002_android -am -Dtest=PlotExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PlotExample {

    @Test
    public void run() throws Exception {
        ClientApiServer server = PlotHost.startClientApi();
        PlotHost host = new PlotHost();
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BeaconManager.putInRange(new Beacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 10, 1, 1.0, -60, "00:11:22:33:44:55", null));
        host.giveLocation(52.3791, 4.9003);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

        Plot.init(host.app, new PlotConfiguration("demo-token"));
        host.settle("the first cycle", () -> shadowOf(notifications).size() == 1);
        // A fresh fix is given before the alarm fires, so the second cycle has a location of its
        // own to act on.
        host.giveLocation(52.3791, 4.9003);
        // Firing the alarm delivers its saved intent straight to the service, so the second cycle
        // runs without waiting out the interval.
        host.fire(host.alarm("location_request"));
        host.settle("the second cycle", () -> shadowOf(notifications).size() == 2);

        System.out.println("== Plot " + Plot.getVersion() + ", enabled: " + Plot.isEnabled());
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            System.out.println("  notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Notification first = shadowOf(notifications).getAllNotifications().get(0);
        // Sending the content intent is the click; the activity it opens starts later, hence the
        // settle.
        first.contentIntent.send();
        host.settle("the click", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        System.out.println("  click opens: " + opened.getAction() + " " + opened.getDataString());
        System.out.println("  next location request in "
                + (host.alarm("location_request").triggerAtTime - android.os.SystemClock.elapsedRealtime()) / 1000 + " s");
        Plot.disable();
        // settleFor gives the disable event time to reach the server before the events are listed.
        host.settleFor(1000);
        System.out.println("  events the client API got: " + host.eventTypes(server));
        server.stop();
    }
}
