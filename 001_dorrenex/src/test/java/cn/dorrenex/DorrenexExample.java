/*
 * Walks the manager through one session for reading on the console. It starts a
 * BeaconDecodeServer, builds a BeaconHost, puts three beacons in range and starts in network
 * decode mode, printing the first result. It then switches to local decode and prints a later
 * result. Nothing is asserted; each print blocks for up to 10 seconds waiting for a result.
 */
package cn.dorrenex;

import java.nio.file.Paths;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BeaconDecodeServer;

/**
 * The example of part 001: the host's part (decode server stand-in, three beacons in range, the
 * device), then the manager as an app runs it, in network and then local decode mode.
 * Run: mvn -q test -pl 001_dorrenex -am -Dtest=DorrenexExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class DorrenexExample {

    @Test
    public void run() throws Exception {
        BeaconDecodeServer server = BeaconDecodeServer.start(0, Paths.get("../stubs/data/beacon-decode.json"));
        System.setProperty("dorrenex.host", server.url());
        BeaconHost host = new BeaconHost();
        // The first beacon's UUID is one that local decode transforms; the other two share a UUID
        // that stays raw.
        BeaconManager.putInRange(BeaconHost.beacon("cc67bf0e-b1af-4c1a-aeab-4e0ce2d992d2", 4660, 43981, 1.2),
                BeaconHost.beacon("fda50693-a4e2-4fb1-afcf-c6eb07647825", 1, 2, 2.5),
                BeaconHost.beacon("fda50693-a4e2-4fb1-afcf-c6eb07647825", 7, 7, 4.0));

        BeaconHost.Notifier notifier = new BeaconHost.Notifier();
        CTBeaconManager manager = CTBeaconManager.getInstance(host.app);
        manager.setAppKey("demo-key");
        manager.registerNotifier(notifier);
        manager.setScanPeriod(200);
        manager.setBetweenScanPeriod(200);

        manager.setDecryptMode(Mode.MODE_NETWORK_DECODE);
        manager.start();
        // Delivers the service binding so scanning begins.
        host.idle();
        print("network decode", notifier);

        manager.setDecryptMode(Mode.MODE_LOCAL_DECODE);
        notifier.results.clear();
        // Throws away one more result, which may still come from network decode, before printing.
        notifier.nextResult();
        print("local decode", notifier);
        manager.stop();
        server.stop();
    }

    private static void print(String mode, BeaconHost.Notifier notifier) throws InterruptedException {
        List<WrapperResultInfo> result = notifier.nextResult();
        System.out.println("== " + mode + ": didRangeBeacons with " + result.size() + " beacons");
        for (WrapperResultInfo info : result) {
            System.out.println("  " + info.getUUID() + " major " + info.getMajor() + " minor " + info.getMinor()
                    + " status " + info.getStatus() + " title " + info.getTitle() + " address " + info.getAddress()
                    + " distance " + info.getDistance() + " rssi " + info.getRssi());
        }
        // Errors are printed but not taken off the queue, so the second print repeats any error
        // the first one showed.
        for (ErrorType error : notifier.errors) {
            System.out.println("  onError " + error + ": " + error.getMessage());
        }
    }
}
