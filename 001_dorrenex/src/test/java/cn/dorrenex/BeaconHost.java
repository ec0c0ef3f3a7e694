/*
 * Sets up a Robolectric device for the SDK tests. The constructor grants the phone-state and
 * location permissions, turns on BLE and the Bluetooth adapter, creates CTBeaconService and
 * registers its binder, so a bindService call for that component receives it. Tests then call idle
 * to deliver the bind, disconnect to drop it, beacon to build scan results and Notifier to collect
 * the callbacks.
 */
package cn.dorrenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part in a run of part 001: the device (BLE, Bluetooth on, phone state granted) and
 * the binding of CTBeaconService that the system does for the app.
 */
final class BeaconHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same name serves both the bind registration and the disconnect callbacks.
     */
    final ComponentName component = new ComponentName(app, CTBeaconService.class);
    CTBeaconService service;

    BeaconHost() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bluetoothAdapter().enable();
        Intent intent = new Intent(app, CTBeaconService.class);
        service = Robolectric.buildService(CTBeaconService.class, intent).create().get();
        // Registers the binder that onBind returns, so a bindService to component connects to this
        // service instead of failing.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(intent));
    }

    /**
     * Looked up on each call, so a test can disable Bluetooth after construction.
     */
    BluetoothAdapter bluetoothAdapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Delivers the pending binding to the app. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system drops the service, as when its process dies; the manager binds anew next time. */
    void disconnect() {
        // Walks a copy, so the loop is unaffected if a callback changes the set of bound
        // connections.
        for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections())) {
            connection.onServiceDisconnected(component);
        }
    }

    static Beacon beacon(String uuid, int major, int minor, double distance) {
        // RSSI drops by one per whole meter, e.g. distance 1.5 gives -61. The address ends in the
        // minor, e.g. 43981 gives "00:11:22:33:44:43981". The beacon carries no scan data.
        return new Beacon(uuid, major, minor, distance, -60 - (int) distance, "00:11:22:33:44:" + minor, null);
    }

    /** Records what the SDK delivers, from whatever thread. */
    static final class Notifier implements CTRangeNotifier {
        final BlockingQueue<List<WrapperResultInfo>> results = new LinkedBlockingQueue<List<WrapperResultInfo>>();
        final BlockingQueue<ErrorType> errors = new LinkedBlockingQueue<ErrorType>();

        @Override
        public void didRangeBeacons(List<WrapperResultInfo> result) {
            results.add(result);
        }

        @Override
        public void onError(ErrorType type) {
            errors.add(type);
        }

        List<WrapperResultInfo> nextResult() throws InterruptedException {
            // Returns null if nothing arrives within 10 seconds.
            return results.poll(10, TimeUnit.SECONDS);
        }

        ErrorType nextError() throws InterruptedException {
            return errors.poll(10, TimeUnit.SECONDS);
        }
    }
}
