package cn.dorrenex;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.dorrenex.checksum.Checksum;
import cn.dorrenex.checksum.ChecksumCalculator;
import cn.dorrenex.device.AppKeyHolder;
import cn.dorrenex.device.Strings;
import cn.dorrenex.http.ResultInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * 用于控制iBeacon扫描的service。
 */
public class CTBeaconService extends Service implements BeaconConsumer {

	private BeaconManager beaconManager;
	private CTRangeNotifier rangeNotifier;

	/**
	 * iBeacon扫描页样持续时间间隔(ms)
	 * 默认间隔时间为1.1秒
	 */
	private long scanPeriod = 1100;

	/**
	 * iBeacon看不到时间间隔(ms)
	 * 默认间隔时间为2秒
	 */
	private long betweenScanPeriod = 2000;

	/**
	 * 是否在扫描状态
	 */
	private boolean onRangingStart;

	/**
	 * AltBeacon:iBeacon用来扫描的区域
	 */
	private Region DEFAULT_REGION = new Region("CTBeaconService");

	/**
	 * 默认解码模式
	 */
	public static final int DEFAULT_DECRYPT_MODE = Mode.MODE_NETWORK_DECODE;
	/**
	 * 解码方式
	 */
	private int decryptMode = DEFAULT_DECRYPT_MODE;

	/**
	 * beacon 有效标识模式
	 */
	public static final String IBEACON_FLAG_MODE = "ibeacon_flag_mode";

	/**
	 * service绑定时回调此方法
	 *
	 * @param intent 用来启动此service的intent
	 */
	@Override
	public IBinder onBind(Intent intent) {
		//初始化AltBeacon的管理器
		if (beaconManager == null) {
			// Created once per service instance; later binds reuse it and its parser list.
			beaconManager = BeaconManager.getInstanceForApplication(this);
			if (beaconManager.canChangeBeaconParsers()) {
				List<BeaconParser> parsers =
						beaconManager.getBeaconParsers();
				// Layouts from BeaconUuids are appended to the manager's existing parser list.
				String[] layouts = BeaconUuids.getLayouts();
				for (String layout : layouts) {
					parsers.add(new BeaconParser().setBeaconLayout(layout));
				}
				beaconManager.applyBeaconParsers();
			}
		}
		// Returns an instance of the custom binder
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * 可以增加自已的parser去解析自已特殊格式的ibeacon，一般用不到
	 *
	 * @param parser Beacon的解析器。
	 */
	public void addBeaconLayout(String parser) {
		// Needs onBind to have run first; null or empty layouts are ignored.
		if (!TextUtils.isEmpty(parser)) {
			beaconManager.getBeaconParsers().add(
					new BeaconParser().setBeaconLayout(parser));
		}
	}

	public void setBetweenScanPeriod(long betweenScanPeriod) {
		this.betweenScanPeriod = betweenScanPeriod;
		this.updateScanPeriods();
	}

	/**
	 * setter method to set iBeacon read time.
	 *
	 * @param period iBeacon read time.
	 */
	public void setScanPeriod(long period) {
		this.scanPeriod = period;
		this.updateScanPeriods();
	}

	/**
	 * 已绑定时把扫描周期参数更新到AltBeacon
	 */
	private void updateScanPeriods() {
		// Before the first bind the values are only stored; bindBeacon applies them before
		// binding.
		if (this.isCurrentBound()) {
			beaconManager.setBackgroundBetweenScanPeriod(betweenScanPeriod);
			beaconManager.setForegroundBetweenScanPeriod(betweenScanPeriod);
			beaconManager.setBackgroundScanPeriod(scanPeriod);
			beaconManager.setForegroundScanPeriod(scanPeriod);
			try {
				beaconManager.updateScanPeriods();
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * 用来检测iBeacon可否扫描
	 * 检测Android版本是否大于4.3
	 * 检测网络网络是否连接
	 * 检测蓝牙硬件是否支持
	 * 检测蓝牙硬件是否打开
	 *
	 * @return 是否可以扫描
	 */
	private boolean checkAvailability() {
		// Check if Android Device over 4.3, if not, can't Scan iBeacon
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// API 18 is Android 4.3. Checks run in this order, stop at the first failure and
			// report it through the notifier, which must already be set.
			rangeNotifier.onError(ErrorType.ERR_ANDROID_BELOW_43);
			return false;
		}
		// can't open Scan iBeacon when network is disabled.
		if (decryptMode == Mode.MODE_NETWORK_DECODE) {
			// A network is needed only for network decoding; local and no-decode modes can scan
			// offline.
			if (!this.isNetworkEnabled()) {
				rangeNotifier.onError(ErrorType.ERR_PHONE_NET_CLOSED);
				return false;
			}
		}
		//check BLE that is available when version below 4.0
		if (!this.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			rangeNotifier.onError(ErrorType.ERR_BLUETOOTH_BELOW_4);
			return false;
		}
		final BluetoothManager manager = (BluetoothManager)
				this.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = manager.getAdapter();
		//check bluetooth can work when bluetooth closed.
		if (!adapter.isEnabled()) {
			rangeNotifier.onError(ErrorType.ERR_BLUETOOTH_CLOSED);
			return false;
		}
		return true;
	}

	private boolean isNetworkEnabled() {
		ConnectivityManager manager = (ConnectivityManager)
				this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only a CONNECTED active network counts; CONNECTING or no active network gives false.
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.getState() != null) {
			if (info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * open beacon debug mode.
	 *
	 * @param debug debug mode flag.
	 */
	public void setDebug(boolean debug) {
		// The flag is static in AltBeacon, so it applies to every instance.
		BeaconManager.setDebug(debug);
	}


	private void bindBeacon() {
		// Periods are applied before binding so the first scan cycle already uses them; an already
		// bound manager is left unchanged.
		if (!beaconManager.isBound(this)) {
			beaconManager.setBackgroundBetweenScanPeriod(betweenScanPeriod);
			beaconManager.setForegroundBetweenScanPeriod(betweenScanPeriod);
			beaconManager.setBackgroundScanPeriod(scanPeriod);
			beaconManager.setForegroundScanPeriod(scanPeriod);
			beaconManager.bind(this);
		}
	}

	/**
	 * 开始扫描iBeacon
	 *
	 * @throws RemoteException
	 */
	public void startRangingBeacons() throws RemoteException {
		if (checkAvailability()) {
			//log scan start time
			Log.d("CTBeaconService", "scan start time:" + System.currentTimeMillis());
			/*set on in ranging start*/
			onRangingStart = true;
			// onRangingStart was set above so onBeaconServiceConnect can resume ranging once the
			// connection completes.
			if (this.isCurrentBound()) {
				beaconManager.startRangingBeaconsInRegion(DEFAULT_REGION);
			} else {
				//open iBeacon read
				bindBeacon();
			}
		}
	}

	/**
	 * 停止扫描Beacon
	 *
	 * @throws RemoteException
	 */
	public void stopRangingBeacons() throws RemoteException {
		// Also cancels delivery of any network result still pending.
		beaconManager.stopRangingBeaconsInRegion(DEFAULT_REGION);
		BeaconRangeHelper.stopRequest();
	}

	/**
	 * 设置范围扫描接口
	 *
	 * @param ibeaconResultCallBack CTRangeNotifier
	 */
	public void setRangeNotifier(CTRangeNotifier ibeaconResultCallBack) {
		this.rangeNotifier = ibeaconResultCallBack;
	}

	/**
	 * setter method of application key.
	 *
	 * @param appkey application key
	 */
	public void setAppkey(String appkey) {
		// The key goes into the shared AppKeyHolder; each network request reads it when it is
		// built.
		AppKeyHolder.getInstance().setKey(appkey);
	}

	private boolean isCurrentBound() {
		return this.beaconManager.isBound(this);
	}

	/**
	 * @param decryptMode
	 */
	public void setDecryptMode(int decryptMode) {
		this.decryptMode = decryptMode;
	}

	/**
	 * AltBeacon回调方法，表示已经成功绑定
	 */
	@Override
	public void onBeaconServiceConnect() {
		// The listener is installed only if a notifier is already set at this point; a notifier
		// set later is stored, but no listener is installed for it here.
		if (rangeNotifier != null && beaconManager != null) {
			beaconManager.setRangeNotifier(new RangeNotifier() {

				@Override
				public void didRangeBeacons(Collection<Beacon> beacons) {
					//log scan over time.
					Log.d("CTBeaconService",
							"scan end time:" + System.currentTimeMillis());
					// Network decoding runs on a separate thread and drops results while an
					// earlier request is still running.
					if (decryptMode == Mode.MODE_NETWORK_DECODE) {
						BeaconRangeHelper.startRequest(CTBeaconService.this.getApplicationContext(),
								rangeNotifier, beacons);
					} else {
						doLocalResponse(beacons);
					}
				}
			});
		}
		if (onRangingStart) {
			try {
				// Cleared before the retry so a failed availability check leaves it off; a
				// successful start sets it again.
				onRangingStart = false;
				this.startRangingBeacons();
			} catch (RemoteException e) {
			}
		}
	}

	private void doLocalResponse(Collection<Beacon> beacons) {
		rangeNotifier.didRangeBeacons(this.convertToList(beacons));
	}

	private List<WrapperResultInfo> convertToList(Collection<Beacon> beacons) {
		List<WrapperResultInfo> list = new ArrayList<WrapperResultInfo>();
		/*本地解码*/
		if (decryptMode == Mode.MODE_LOCAL_DECODE) {
			for (Beacon key : beacons) {
				// For this fixed UUID the advertised major and minor go through the checksum
				// computation; other UUIDs keep their raw values.
				if ("cc67bf0e-b1af-4c1a-aeab-4e0ce2d992d2".equals(key.getId1().toString())) {
					/*该UUID的major/minor需先经过计算*/
					list.add(new WrapperResultInfo(this.getResultInfo(key, true), key));
				} else {
					WrapperResultInfo wrap = new WrapperResultInfo(this.getResultInfo(key, false), key);
					list.add(wrap);
				}
			}
		}
		/*不解码，直接返回*/
		if (decryptMode == Mode.MODE_NO_DECODE) {
			// In no-decode mode every beacon keeps its raw identifiers.
			for (Beacon key : beacons) {
				list.add(new WrapperResultInfo(this.getResultInfo(key, false), key));
			}
			return list;
		}
		// Any other mode value, including network decoding, yields an empty list.
		return list;
	}

	/**
	 * decrypt iBeacon Info.
	 *
	 * @param beacon iBeacon object
	 * @return {@link ResultInfo}
	 */
	private ResultInfo getResultInfo(Beacon beacon, boolean computeChecksum) {
		String decryptedMsg;
		Checksum cal = new ChecksumCalculator();
		int[] majorMinor = new int[2];
		String id1;

		if (computeChecksum) {
			// compute must return at least two values, major first and minor second.
			majorMinor = cal.compute(beacon.getId2().toString(), beacon.getId3().toString());
			id1 = "cc67bf0e-b1af-4c1a-aeab-4e0ce2d992d2";
		} else {
			majorMinor[0] = beacon.getId2().toInt();
			majorMinor[1] = beacon.getId3().toInt();
			id1 = beacon.getId1().toString();
		}
		// The result string is built from the UUID, major and minor; its format comes from
		// Strings.join.
		decryptedMsg = Strings.join(id1, majorMinor[0], majorMinor[1]);
		Log.d("CTBeaconService", "local decrypt uumm ==>" + decryptedMsg);
		return new ResultInfo(decryptedMsg);
	}

	/**
	 * Called when all clients have disconnected from a particular interface for the specified intent.
	 *
	 * @param intent The Intent that was used to bind to this service,
	 *               as given to Context.bindService.  Note that any extras that were included with
	 *               the Intent at that point will <em>not</em> be seen here.
	 * @return Return true if you would like to have the service's onRebind(Intent) method be later called
	 * when new clients bind to it.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Pending requests and the AltBeacon binding are released only while still bound.
		if (beaconManager != null && this.isCurrentBound()) {
			BeaconRangeHelper.stopRequest();
			this.beaconManager.unbind(this);
		}
		// The default returns false, so onRebind is not used; the next bind goes through onBind
		// again and reuses beaconManager.
		return super.onUnbind(intent);
	}
}
