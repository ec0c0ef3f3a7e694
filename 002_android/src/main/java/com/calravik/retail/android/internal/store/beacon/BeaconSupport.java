/*
 * Decides whether beacon ranging can run on this device, and lazily creates one AltBeaconManager
 * that is kept in a static field and shared by every later caller.
 */
package com.calravik.retail.android.internal.store.beacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BeaconSupport {
    private static BeaconManager beaconManager;

    public static boolean isBeaconSupported(Context context) {
        // JELLY_BEAN_MR2 is API level 18, the first with Bluetooth LE APIs; earlier platforms
        // return false before any class lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        try {
            Class.forName("org.altbeacon.beacon.Beacon");
        } catch (ClassNotFoundException e) {
            return false;
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }

    public static BeaconManager getBeaconManager(Context context) {
        // Once cached, the manager is returned without rechecking support, and the context passed
        // to later calls is not used.
        if (beaconManager != null) {
            return beaconManager;
        }

        if (!isBeaconSupported(context)) {
            throw new IllegalStateException("Beacons not supported");
        }

        beaconManager = new AltBeaconManager(context);
        return beaconManager;
    }
}
