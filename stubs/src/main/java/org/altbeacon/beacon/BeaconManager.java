// Stand-in for the AltBeacon library's beacon manager. The real one drives the Bluetooth radio,
// which a run here doesn't have; this one ranges the beacons a run puts in range (putInRange)
// and hands them to the range notifier once per scan cycle on a worker thread.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    /** Debug logging, shared by every manager. */
    public static boolean debug;

    private static BeaconManager instance;
    private static volatile List<Beacon> inRange = new ArrayList<Beacon>();

    private final List<BeaconParser> parsers = new CopyOnWriteArrayList<BeaconParser>();
    private final Set<BeaconConsumer> consumers = new HashSet<BeaconConsumer>();
    private final Set<Region> ranged = new HashSet<Region>();
    private volatile RangeNotifier notifier;
    private long scanPeriod = 1100;
    private long betweenScanPeriod = 0;
    private long backgroundScanPeriod = 10000;
    private long backgroundBetweenScanPeriod = 300000;
    private HandlerThread worker;

    private BeaconManager() {
    }

    /** The one manager of the application. */
    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    public static void setDebug(boolean debug) {
        BeaconManager.debug = debug;
    }

    /** What the radio sees from now on. */
    public static void putInRange(Beacon... beacons) {
        inRange = new ArrayList<Beacon>(Arrays.asList(beacons));
    }

    /** The layouts the manager parses. */
    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    /** Whether the layouts may be changed: only while no consumer is bound. */
    public synchronized boolean canChangeBeaconParsers() {
        return consumers.isEmpty();
    }

    /** Takes the changed layouts into use. */
    public void applyBeaconParsers() {
    }

    public synchronized void setForegroundScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public synchronized void setForegroundBetweenScanPeriod(long betweenScanPeriod) {
        this.betweenScanPeriod = betweenScanPeriod;
    }

    public synchronized void setBackgroundScanPeriod(long backgroundScanPeriod) {
        this.backgroundScanPeriod = backgroundScanPeriod;
    }

    public synchronized void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        this.backgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    }

    /** Applies the periods to the running scan; they take effect from the next cycle. */
    public void updateScanPeriods() throws RemoteException {
    }

    public synchronized long scanPeriod() {
        return scanPeriod;
    }

    public synchronized long betweenScanPeriod() {
        return betweenScanPeriod;
    }

    public void bind(BeaconConsumer consumer) {
        synchronized (this) {
            if (!consumers.add(consumer)) {
                return;
            }
        }
        consumer.onBeaconServiceConnect();
    }

    public synchronized void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            ranged.clear();
        }
    }

    public synchronized boolean isBound(BeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        this.notifier = notifier;
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.add(region);
        if (worker == null) {
            // A looper thread, as the library's own worker is: callbacks may create handlers.
            worker = new HandlerThread("altbeacon-ranging");
            worker.setDaemon(true);
            worker.start();
            new Handler(worker.getLooper()).post(this::range);
        }
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.remove(region);
    }

    /** Scan cycles until no region is ranged; a notifier that throws ends them too. */
    private void range() {
        boolean ended = false;
        try {
            while (!(ended = stopIfUnranged())) {
                sleep(scanPeriod());
                RangeNotifier target = notifier;
                if (ended = stopIfUnranged()) {
                    break;
                }
                if (target != null) {
                    target.didRangeBeacons(new ArrayList<Beacon>(inRange));
                }
                sleep(betweenScanPeriod());
            }
        } finally {
            if (!ended) {
                synchronized (this) {
                    worker.quit();
                    worker = null;
                }
            }
        }
    }

    private synchronized boolean stopIfUnranged() {
        if (!ranged.isEmpty()) {
            return false;
        }
        worker.quit();
        worker = null;
        return true;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
