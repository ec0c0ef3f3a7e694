package com.calravik.retail.android.internal.store.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.calravik.retail.android.internal.util.Logger;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.d;
import org.altbeacon.beacon.f;
import org.altbeacon.beacon.h;
import org.altbeacon.beacon.l;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Ranges one region through AltBeacon for a single scan cycle and calls back, on the main thread,
 * with the major and minor of the beacons seen whose UUID is the region id.
 */
public final class AltBeaconManager implements BeaconManager, d {
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    private final Context context;
    private final f manager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingRanging;

    public AltBeaconManager(Context context) {
        this.context = context;
        this.manager = f.a(context);
        if (manager.b()) {
            manager.a().add(new h().a(IBEACON_LAYOUT));
            manager.c();
        }
    }

    @Override
    public synchronized void loadBeacons(final String regionId, final BeaconCallback callback) {
        final Region region = new Region(regionId);
        manager.a(new l() {
            private boolean done;

            @Override
            public void a(Collection<Beacon> beacons) {
                synchronized (this) {
                    if (done) {
                        return;
                    }
                    done = true;
                }
                stopRanging(region);
                final List<BeaconData> found = new ArrayList<BeaconData>();
                for (Beacon beacon : beacons) {
                    if (regionId.equalsIgnoreCase(beacon.getId1().toString())) {
                        found.add(new BeaconData(beacon.getId2().a(), beacon.getId3().a()));
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.notify(found);
                    }
                });
            }
        });
        pendingRanging = new Runnable() {
            @Override
            public void run() {
                try {
                    manager.a(region);
                } catch (RemoteException e) {
                    Logger.error(context, "Plot/AltBeaconManager", "Unable to range beacons", e);
                    callback.notify(new ArrayList<BeaconData>());
                }
            }
        };
        if (manager.c(this)) {
            onBeaconServiceConnect();
        } else {
            manager.a((d) this);
        }
    }

    @Override
    public synchronized void onBeaconServiceConnect() {
        if (pendingRanging != null) {
            Runnable ranging = pendingRanging;
            pendingRanging = null;
            ranging.run();
        }
    }

    private void stopRanging(Region region) {
        try {
            manager.b(region);
        } catch (RemoteException e) {
            Logger.error(context, "Plot/AltBeaconManager", "Unable to stop ranging", e);
        }
    }
}
