/*
 * Runs CTBeaconManager end to end under Robolectric against a local BeaconDecodeServer that reads
 * a JSON file, with BeaconHost providing the device and the service binding. setUp points the
 * manager at the server through the "dorrenex.host" property and sets short scan periods. Each
 * test puts beacons in range, calls start, which also idles the main looper so the binding
 * arrives, and waits on the Notifier queues. tearDown stops the manager and drops the binding, so
 * the next test starts unbound.
 */
package cn.dorrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BeaconDecodeServer;

@RunWith(RobolectricTestRunner.class)
public class CTBeaconManagerTest {
    /**
     * In local decode mode this UUID's ids are transformed, while SHOP_UUID's stay raw.
     */
    static final String FIXED_UUID = "cc67bf0e-b1af-4c1a-aeab-4e0ce2d992d2";
    static final String SHOP_UUID = "fda50693-a4e2-4fb1-afcf-c6eb07647825";

    private static BeaconDecodeServer server;
    private BeaconHost host;
    private CTBeaconManager manager;
    private BeaconHost.Notifier notifier;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes any free port; the data path is relative to the working directory.
        server = BeaconDecodeServer.start(0, Paths.get("../stubs/data/beacon-decode.json"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Reset before each test because some tests point the property at other servers.
        System.setProperty("dorrenex.host", server.url());
        host = new BeaconHost();
        notifier = new BeaconHost.Notifier();
        manager = CTBeaconManager.getInstance(host.app);
        manager.setAppKey("demo-key");
        // Short scan periods keep results arriving quickly.
        manager.setScanPeriod(50);
        manager.setBetweenScanPeriod(50);
        manager.setDebugMode(false);
        manager.setMaxScanBeacons(100);
        manager.setFilterByApp(CTBeaconManager.BEACON_FILTER_ONLY_APP);
        manager.setDecryptMode(Mode.MODE_NETWORK_DECODE);
        manager.registerNotifier(notifier);
    }

    @After
    public void tearDown() {
        manager.stop();
        host.disconnect();
    }

    private void start() {
        manager.start();
        // The bind to the service is delivered only when the main looper runs.
        host.idle();
    }

    @Test
    public void networkDecodePairsTheServersAnswersWithTheBeaconsSent() throws Exception {
        // The test expects one answer per beacon, in the order sent. The first takes the server's
        // decoded UUID, ids and place, while its distance 1.5, RSSI -61 and address still come
        // from the scanned beacon. The second gets status 0 and keeps its distance 2.5.
        BeaconManager.putInRange(BeaconHost.beacon(FIXED_UUID, 4660, 43981, 1.5), BeaconHost.beacon(SHOP_UUID, 5, 5, 2.5));
        start();

        List<WrapperResultInfo> result = notifier.nextResult();
        assertEquals(2, result.size());
        WrapperResultInfo entrance = result.get(0);
        assertEquals(1, entrance.getStatus());
        assertEquals("Entrance", entrance.getTitle());
        assertEquals("1 Market Street", entrance.getAddress());
        assertEquals("http://shop.example/entrance", entrance.getUrl());
        assertEquals("shop-1-entrance", entrance.getLogicID());
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", entrance.getUUID());
        assertEquals(10, entrance.getMajor());
        assertEquals(1, entrance.getMinor());
        assertEquals(1.5, entrance.getDistance(), 0);
        assertEquals(-61, entrance.getRssi());
        assertEquals("00:11:22:33:44:43981", entrance.getBluetoothAddress());
        WrapperResultInfo unknown = result.get(1);
        assertEquals(0, unknown.getStatus());
        assertEquals(2.5, unknown.getDistance(), 0);
    }

    @Test
    public void maxScanBeaconsKeepsTheNearestAndTheFilterReachesTheServer() throws Exception {
        BeaconManager.putInRange(BeaconHost.beacon(SHOP_UUID, 1, 2, 3.0), BeaconHost.beacon(SHOP_UUID, 7, 7, 1.0),
                BeaconHost.beacon(FIXED_UUID, 4660, 43981, 2.0));
        // Of the distances 3.0, 1.0 and 2.0, a cap of 2 keeps 1.0 then 2.0, nearest first, so
        // "Other shop" comes before "Entrance".
        manager.setMaxScanBeacons(2);
        manager.setFilterByApp(CTBeaconManager.BEACON_FILTER_ALL);
        start();

        List<WrapperResultInfo> all = notifier.nextResult();
        assertEquals(2, all.size());
        assertEquals("Other shop", all.get(0).getTitle());
        assertEquals(1.0, all.get(0).getDistance(), 0);
        assertEquals("Entrance", all.get(1).getTitle());

        manager.setFilterByApp(CTBeaconManager.BEACON_FILTER_ONLY_APP);
        // Clearing drops the queued results, but a reply to a request already sent under
        // BEACON_FILTER_ALL can still arrive, hence the loop below.
        notifier.results.clear();
        List<WrapperResultInfo> onlyApp = notifier.nextResult();
        // The reply to a request sent before the change may still come first.
        while (onlyApp.get(0).getStatus() == 1) {
            onlyApp = notifier.nextResult();
        }
        assertEquals(0, onlyApp.get(0).getStatus());
        // Under the only-app filter the test expects the nearest beacon back undecoded, with
        // status 0 and no title.
        assertNull(onlyApp.get(0).getTitle());
    }

    @Test
    public void stopEndsRangingAndDropsTheReplyInFlight() throws Exception {
        // asked opens once the request reaches the server; answer holds the reply back until stop
        // has run.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            asked.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can still see it after the wait
                // is cut short.
                Thread.currentThread().interrupt();
            }
            byte[] body = "{\"result\":\"success\",\"info\":[{\"status\":1}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        System.setProperty("dorrenex.host", "http://127.0.0.1:" + slow.getAddress().getPort());
        BeaconManager.putInRange(BeaconHost.beacon(SHOP_UUID, 1, 2, 1.0));
        start();

        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // Stop runs while the reply is held back, so the reply released next must not reach the
        // notifier within a second.
        manager.stop();
        answer.countDown();
        assertNull(notifier.results.poll(1, TimeUnit.SECONDS));
        slow.stop(0);
    }

    @Test
    public void localDecodeComputesTheFixedUuidsIdsAndKeepsOthersRaw() throws Exception {
        // 4660 and 43981 are 0x1234 and 0xabcd, which ChecksumCalculatorTest shows becoming 0x7b
        // and 0xe482.
        BeaconManager.putInRange(BeaconHost.beacon(FIXED_UUID, 4660, 43981, 1.0), BeaconHost.beacon(SHOP_UUID, 1, 2, 2.0));
        manager.setDecryptMode(Mode.MODE_LOCAL_DECODE);
        start();

        List<WrapperResultInfo> result = notifier.nextResult();
        assertEquals(2, result.size());
        assertEquals(FIXED_UUID, result.get(0).getUUID());
        assertEquals(0x7b, result.get(0).getMajor());
        assertEquals((0xe4 << 8) + 0x82, result.get(0).getMinor());
        assertEquals(SHOP_UUID, result.get(1).getUUID());
        assertEquals(1, result.get(1).getMajor());
        assertEquals(2, result.get(1).getMinor());
    }

    @Test
    public void noDecodeGivesRawIdsAndWorksOffline() throws Exception {
        // No active network; in this mode the result must still arrive.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BeaconManager.putInRange(BeaconHost.beacon(FIXED_UUID, 4660, 43981, 1.0));
        manager.setDecryptMode(Mode.MODE_NO_DECODE);
        start();

        WrapperResultInfo raw = notifier.nextResult().get(0);
        assertEquals(FIXED_UUID, raw.getUUID());
        assertEquals(4660, raw.getMajor());
        assertEquals(43981, raw.getMinor());
    }

    @Test
    public void availabilityFailuresReachOnError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the later checks.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        // The checks run in order: no network, then Bluetooth off, then no BLE. Each start must
        // report exactly the matching error.
        assertEquals(ErrorType.ERR_PHONE_NET_CLOSED, notifier.nextError());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.bluetoothAdapter().disable();
        manager.start();
        assertEquals(ErrorType.ERR_BLUETOOTH_CLOSED, notifier.nextError());

        // Bluetooth is still off here, so the test expects the missing-BLE error to be reported
        // instead of the closed adapter.
        shadowOf(host.app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        manager.start();
        assertEquals(ErrorType.ERR_BLUETOOTH_BELOW_4, notifier.nextError());
        // None of the three starts may deliver a result.
        assertTrue(notifier.results.isEmpty());
    }

    @Test
    public void unreachableDecodeServerIsReportedAsTimeout() throws Exception {
        // Started and stopped at once, so its port refuses connections; the test expects that
        // refusal to be reported as ERR_NET_TIMEOUT as well.
        BeaconDecodeServer gone = BeaconDecodeServer.start(0, Paths.get("../stubs/data/beacon-decode.json"));
        gone.stop();
        System.setProperty("dorrenex.host", gone.url());
        BeaconManager.putInRange(BeaconHost.beacon(SHOP_UUID, 1, 2, 1.0));
        start();

        assertEquals(ErrorType.ERR_NET_TIMEOUT, notifier.nextError());

        // A server whose backlog is full answers no connect: the default 10 s timeout ends it.
        manager.stop();
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<Socket> queued = new ArrayList<Socket>();
            try {
                // Fills a backlog of 1: connects queue until one waits past 500 ms, which ends the
                // loop, with at most 10 tries.
                for (int i = 0; i < 10; i++) {
                    Socket socket = new Socket();
                    queued.add(socket);
                    socket.connect(full.getLocalSocketAddress(), 500);
                }
            } catch (SocketTimeoutException backlogFull) {
            }
            System.setProperty("dorrenex.host", "http://127.0.0.1:" + full.getLocalPort());
            // Drops the error left over from the first half, so the poll sees only the new one.
            notifier.errors.clear();
            manager.start();
            assertEquals(ErrorType.ERR_NET_TIMEOUT, notifier.errors.poll(20, TimeUnit.SECONDS));
            // Releases the queued connections before try-with-resources closes the server socket.
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    @Test
    public void settingsReachTheServiceAndAltBeaconBeforeAndAfterBinding() throws Exception {
        BeaconManager.putInRange(BeaconHost.beacon(FIXED_UUID, 4660, 43981, 1.0));
        // Set before start, so the values must reach AltBeacon once the service binds.
        manager.setScanPeriod(80);
        manager.setBetweenScanPeriod(120);
        manager.setDebugMode(true);
        manager.setDecryptMode(Mode.MODE_NO_DECODE);
        start();
        assertEquals(4660, notifier.nextResult().get(0).getMajor());
        BeaconManager altBeacon = BeaconManager.getInstanceForApplication(host.app);
        assertEquals(80, altBeacon.scanPeriod());
        assertEquals(120, altBeacon.betweenScanPeriod());
        assertTrue(BeaconManager.debug);

        manager.setScanPeriod(40);
        manager.setBetweenScanPeriod(60);
        manager.setDebugMode(false);
        manager.setDecryptMode(Mode.MODE_LOCAL_DECODE);
        // Read right after the setters with no wait, so changes made after binding must reach
        // AltBeacon at once.
        assertEquals(40, altBeacon.scanPeriod());
        assertEquals(60, altBeacon.betweenScanPeriod());
        assertEquals(false, BeaconManager.debug);
        notifier.results.clear();
        List<WrapperResultInfo> decoded = notifier.nextResult();
        // Results from no-decode mode, with the raw major 4660, may still be queued; the loop
        // waits for the first local-decode one.
        while (decoded.get(0).getMajor() == 4660) {
            decoded = notifier.nextResult();
        }
        assertEquals(0x7b, decoded.get(0).getMajor());
    }
}
