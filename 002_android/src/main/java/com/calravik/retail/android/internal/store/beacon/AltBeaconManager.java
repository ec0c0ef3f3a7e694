/*
 * Turns a region id into one ranging pass. loadBeacons installs a one-shot range notifier and
 * queues the start of ranging. The queued start runs at once if the AltBeacon service is already
 * bound, and otherwise from onBeaconServiceConnect after bind. The first ranging result stops
 * ranging and filters the beacons by their first id. The kept beacons go to the callback through
 * mainHandler. pendingRanging is the state the two synchronized methods share.
 */
package com.calravik.retail.android.internal.store.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.calravik.retail.android.internal.util.Logger;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Ranges one region through AltBeacon for a single scan cycle and calls back, on the main thread,
 * with the major and minor of the beacons seen whose UUID is the region id.
 */
public final class AltBeaconManager implements BeaconManager, BeaconConsumer {
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    private final Context context;
    private final org.altbeacon.beacon.BeaconManager manager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingRanging;

    public AltBeaconManager(Context context) {
        this.context = context;
        this.manager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(context);
        // When the manager refuses parser changes, the extra layout is skipped and the existing
        // parsers stay as they are.
        if (manager.canChangeBeaconParsers()) {
            manager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
            manager.applyBeaconParsers();
        }
    }

    @Override
    public synchronized void loadBeacons(final String regionId, final BeaconCallback callback) {
        final Region region = new Region(regionId);
        manager.setRangeNotifier(new RangeNotifier() {
            // done makes the notifier one-shot, so any report that arrives after the first is
            // dropped before it can reach the callback a second time.
            private boolean done;

            @Override
            public void didRangeBeacons(Collection<Beacon> beacons) {
                // The lock is the notifier itself, so two reports that arrive together cannot both
                // pass the check.
                synchronized (this) {
                    if (done) {
                        return;
                    }
                    done = true;
                }
                stopRanging(region);
                final List<BeaconData> found = new ArrayList<BeaconData>();
                for (Beacon beacon : beacons) {
                    // A beacon is kept only when its first id, as text, equals the region id
                    // ignoring case; for example, an uppercase UUID given as regionId still
                    // matches a lowercase id.
                    if (regionId.equalsIgnoreCase(beacon.getId1().toString())) {
                        found.add(new BeaconData(beacon.getId2().toInt(), beacon.getId3().toInt()));
                    }
                }
                // On success, the callback always runs on the main looper, whatever thread
                // delivered the ranging result.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.notify(found);
                    }
                });
            }
        });
        // Ranging can start only through a bound service, so the start is held as a runnable until
        // the connection is known.
        pendingRanging = new Runnable() {
            @Override
            public void run() {
                try {
                    manager.startRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    Logger.error(context, "Plot/AltBeaconManager", "Unable to range beacons", e);
                    // On failure the empty list is passed on the current thread, not through
                    // mainHandler.
                    callback.notify(new ArrayList<BeaconData>());
                }
            }
        };
        // When the manager is already bound, the queued start runs now; otherwise bind leads to
        // onBeaconServiceConnect, which runs it.
        if (manager.isBound(this)) {
            onBeaconServiceConnect();
        } else {
            manager.bind(this);
        }
    }

    @Override
    public synchronized void onBeaconServiceConnect() {
        // pendingRanging is cleared before it runs, so a queued start runs at most once even if
        // the service connects again.
        if (pendingRanging != null) {
            Runnable ranging = pendingRanging;
            pendingRanging = null;
            ranging.run();
        }
    }

    /**
     * A failed stop is only logged; the done flag still keeps later reports away from the
     * callback.
     */
    private void stopRanging(Region region) {
        try {
            manager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Logger.error(context, "Plot/AltBeaconManager", "Unable to stop ranging", e);
        }
    }
}
