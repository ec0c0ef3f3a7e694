/*
 * Sends one batch of scanned beacons to the server as a single HTTP request and reports the
 * decoded results to a CTRangeNotifier, with at most one request in flight. startRequest builds a
 * RequestTask on the caller's thread and runs it on a new thread. The task collects device and
 * network data into an HttpData, trims the batch to the nearest maxBeacons, posts it through
 * IBeaconHttpClient and pairs the returned entries with the beacons by position. Callers and
 * workers share the singleton's running, stopped and current fields.
 */
package cn.dorrenex;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.dorrenex.device.AppKeyHolder;
import cn.dorrenex.device.CellNetworkInfo;
import cn.dorrenex.http.BeaconData;
import cn.dorrenex.http.CellId;
import cn.dorrenex.http.HttpData;
import cn.dorrenex.http.IBeaconHttpClient;
import cn.dorrenex.http.Response;
import cn.dorrenex.http.ResultInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;

/**
 * a help class deal with http request
 */
final class BeaconRangeHelper {

    /**
     * Cap on the number of beacons sent per request; 0 or less means no cap, because run only
     * trims when the value is positive.
     */
    private static int maxBeacons = 0;

    /**
     * Read when each RequestTask is built, so a change applies only to requests started
     * afterwards.
     */
    private static int filterApp = CTBeaconManager.BEACON_FILTER_ONLY_APP;

    /**
     * 类实例，保证惟一
     */
    private static BeaconRangeHelper instance = new BeaconRangeHelper();

    private BeaconRangeHelper() {
    }

    /**
     * @param filterApp the filterApp to set
     */
    public static void setFilterApp(int filterApp) {
        BeaconRangeHelper.filterApp = filterApp;
    }

    /**
     * @param maxBeacons the maxBeacons to set
     */
    public static void setMaxBeacons(int maxBeacons) {
        BeaconRangeHelper.maxBeacons = maxBeacons;
    }

    /**
     * running state
     */
    private volatile boolean running;

    /**
     * stopped state
     */
    private volatile boolean stopped;

    /**
     * the request last started; a worker of an older one delivers nothing
     */
    private volatile RequestTask current;


    /**
     * startRequest
     *
     * @param appcontext
     * @param notifier
     * @param beacons
     */
    public static void startRequest(final Context appcontext,
                                    final CTRangeNotifier notifier, final Collection<Beacon> beacons) {
        // Only one request runs at a time: a batch that arrives while running is true is dropped,
        // not queued.
        if (instance.running) {
            if (BeaconManager.debug) {
                Log.w("IbeaconGetter", "a request is running!");
            }
            return;
        }
        // The constructor runs here on the caller's thread, so device data and the timestamp are
        // captured before the worker starts.
        RequestTask task = instance.new RequestTask(appcontext, notifier, beacons);
        instance.running = true;
        instance.stopped = false;
        instance.current = task;
        new Thread(task).start();
    }

    /**
     * stopRequest
     */
    public static void stopRequest() {
        // Clearing running as well as setting stopped lets the next startRequest begin at once;
        // that call resets stopped and replaces current, so the older worker still delivers
        // nothing.
        instance.stopped = true;
        instance.running = false;
    }

    final class RequestTask implements Runnable {

        private List<Beacon> beacons;

        private HttpData data = new HttpData();

        private CTRangeNotifier notifier;

        public RequestTask(final Context appcontext, final CTRangeNotifier notifier,
                           Collection<Beacon> beacons) {
            this.notifier = notifier;
            // Copied so the sort and trim in run do not touch the caller's collection.
            this.beacons = new ArrayList<Beacon>(beacons);
            /*get network info*/
            CellNetworkInfo network = CellNetworkInfo.getInstance(appcontext);
            CellId cellid = new CellId();
            // With no network info the CellId keeps its defaults but is still sent.
            if (network != null) {
                cellid.setArea_code(network.getLac());
                cellid.setCell_code(network.getCellId());
                cellid.setCell_id(network.getCellId());
                cellid.setCountry_code(network.getMcc());
                cellid.setMode(network.getNetworkTypeName());
                cellid.setNetwork_code(network.getSystemId());
            }
            /*set cell id info*/
            this.data.setCellid(cellid);
            /*set imei info.*/
            TelephonyManager t = (TelephonyManager) appcontext.getSystemService(Context.TELEPHONY_SERVICE);
            this.data.setIMEI(t.getDeviceId());

            this.data.setKey(AppKeyHolder.getInstance().getKey());
            /*set mac address*/
            WifiManager manager = (WifiManager) appcontext.getSystemService(Context.WIFI_SERVICE);
            this.data.setMAC
                    (manager.getConnectionInfo().getMacAddress());
            /*set current time.*/
            Calendar now = Calendar.getInstance();
            this.data.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now.getTime()));
            /*set beacon filter mode*/
            this.data.setFilterApp(BeaconRangeHelper.filterApp);
        }


        @Override
        public void run() {
            // Example: maxBeacons 3 with 5 beacons sorts them by ascending distance and keeps the
            // 3 nearest; with only 2 beacons nothing is sorted and they stay in scan order.
            if (BeaconRangeHelper.maxBeacons > 0) {
                if (BeaconRangeHelper.maxBeacons <= this.beacons.size()) {
                    Collections.sort(this.beacons, new Comparator<Beacon>() {
                        @Override
                        public int compare(Beacon l, Beacon r) {
                            return Double.valueOf(l.getDistance()).compareTo(Double.valueOf(r.getDistance()));
                        }
                    });
                    this.beacons = this.beacons.subList(0, BeaconRangeHelper.maxBeacons);
                }
            }

            List<BeaconData> beacons = new ArrayList<BeaconData>();
            /*把扫描到的beacon转换为提交数据*/
            if (this.beacons != null && this.beacons.size() != 0) {
                for (Beacon b : this.beacons) {
                    beacons.add(new BeaconData(b));
                }
            }
            this.data.setBeacons(beacons);
            /*do request*/
            Response response = IBeaconHttpClient.doRequest(this.data);
            // A stop during the request discards the response; stopRequest has already cleared
            // running, and a request started since then clears it itself.
            if (stopped || current != this) {
                return;
            }
            // A timeout is signalled by the result string, not by an exception, and goes to
            // onError instead of didRangeBeacons.
            if (response != null && response.getResult().equals("connect_timeout")) {
                this.notifier.onError(ErrorType.ERR_NET_TIMEOUT);
                running = false;
                return;
            }
            // A missing response or missing info is reported as an empty result list, not as an
            // error.
            if (response == null || response.getInfo() == null) {
                if (notifier != null)
                    this.notifier.didRangeBeacons(new ArrayList<WrapperResultInfo>());
                running = false;
                return;
            }
            List<WrapperResultInfo> result = this.wrapResults(response.getInfo());
            /*do... response*/
            running = false;
            if (notifier != null)
                this.notifier.didRangeBeacons(result);
        }

        /**
         * Pairs the i-th result with the i-th beacon in sorted, trimmed order and leaves out any
         * extra beacons or extra results. Example: 3 beacons and 2 results give 2 wrappers, one
         * for each of the first two beacons.
         */
        private List<WrapperResultInfo> wrapResults(List<ResultInfo> info) {
            List<WrapperResultInfo> list = new ArrayList<WrapperResultInfo>();
            int i = 0;
            for (Beacon beacon : this.beacons) {
                /*set beacon*/
                if (i < info.size()) {
                    list.add(new WrapperResultInfo(info.get(i++), beacon));
                }
            }
            return list;
        }
    }
}
