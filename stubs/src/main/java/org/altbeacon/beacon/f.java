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

public class f {
    /** Debug logging, shared by every manager. */
    public static boolean e;

    private static f instance;
    private static volatile List<Beacon> inRange = new ArrayList<Beacon>();

    private final List<h> parsers = new CopyOnWriteArrayList<h>();
    private final Set<d> consumers = new HashSet<d>();
    private final Set<Region> ranged = new HashSet<Region>();
    private volatile l notifier;
    private long scanPeriod = 1100;
    private long betweenScanPeriod = 0;
    private long backgroundScanPeriod = 10000;
    private long backgroundBetweenScanPeriod = 300000;
    private HandlerThread worker;

    private f() {
    }

    /** The one manager of the application. */
    public static synchronized f a(Context context) {
        if (instance == null) {
            instance = new f();
        }
        return instance;
    }

    public static void a(boolean debug) {
        e = debug;
    }

    /** What the radio sees from now on. */
    public static void putInRange(Beacon... beacons) {
        inRange = new ArrayList<Beacon>(Arrays.asList(beacons));
    }

    /** The layouts the manager parses. */
    public List<h> a() {
        return parsers;
    }

    /** Whether the layouts may be changed: only while no consumer is bound. */
    public synchronized boolean b() {
        return consumers.isEmpty();
    }

    /** Takes the changed layouts into use. */
    public void c() {
    }

    public synchronized void a(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public synchronized void b(long betweenScanPeriod) {
        this.betweenScanPeriod = betweenScanPeriod;
    }

    public synchronized void c(long backgroundScanPeriod) {
        this.backgroundScanPeriod = backgroundScanPeriod;
    }

    public synchronized void d(long backgroundBetweenScanPeriod) {
        this.backgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    }

    /** Applies the periods to the running scan; they take effect from the next cycle. */
    public void d() throws RemoteException {
    }

    public synchronized long scanPeriod() {
        return scanPeriod;
    }

    public synchronized long betweenScanPeriod() {
        return betweenScanPeriod;
    }

    public void a(d consumer) {
        synchronized (this) {
            if (!consumers.add(consumer)) {
                return;
            }
        }
        consumer.onBeaconServiceConnect();
    }

    public synchronized void b(d consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            ranged.clear();
        }
    }

    public synchronized boolean c(d consumer) {
        return consumers.contains(consumer);
    }

    public void a(l notifier) {
        this.notifier = notifier;
    }

    public synchronized void a(Region region) throws RemoteException {
        ranged.add(region);
        if (worker == null) {
            // A looper thread, as the library's own worker is: callbacks may create handlers.
            worker = new HandlerThread("altbeacon-ranging");
            worker.setDaemon(true);
            worker.start();
            new Handler(worker.getLooper()).post(this::range);
        }
    }

    public synchronized void b(Region region) throws RemoteException {
        ranged.remove(region);
    }

    /** Scan cycles until no region is ranged; a notifier that throws ends them too. */
    private void range() {
        boolean ended = false;
        try {
            while (!(ended = stopIfUnranged())) {
                sleep(scanPeriod());
                l target = notifier;
                if (ended = stopIfUnranged()) {
                    break;
                }
                if (target != null) {
                    target.a(new ArrayList<Beacon>(inRange));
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
