package cn.dorrenex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cn.dorrenex.http.IBeaconHttpClient;

/**
 * iBeacon管理器
 */
public class CTBeaconManager {

	private Context context;

	/**
	 * iBeacon扫描页样持续时间间隔(ms)
	 * 默认间隔时间为2秒
	 */
	private int scanPeriod = 2000;

	/**
	 * iBeacon看不到时间间隔(ms)
	 * 默认间隔时间为3秒
	 */
	private int betweenScanPeriod = 3000;

	private CTBeaconService ibeaconService;

	/**
	 * runtime param.
	 */
	private CTRangeNotifier notifier;
	/**
	 * 开发者申请到的APPKEY
	 */
	private String appkey = "";
	/**
	 * 是否开启调试模式
	 * 默认不开启
	 */
	private boolean isDebug;
	/**
	 * 解码模式
	 * {@link Mode}
	 * 默认网络解码
	 */
	private int decryptMode = Mode.MODE_NETWORK_DECODE;

	/**
	 * <P>Description: 扫描所有蓝牙设备广播<P>
	 */
	public static final int BEACON_FILTER_ALL = 0;

	/**
	 * <P>Description: 按应用过滤广播<P>
	 */
	public static final int BEACON_FILTER_ONLY_APP = 1;

	private static CTBeaconManager manager = new CTBeaconManager();

	/**
	 * 获取实例的惟一方法
	 *
	 * @param appContext context的实例，内部保存其ApplicationContext。
	 * @return CTBeaconManager实例
	 */
	public static CTBeaconManager getInstance(Context appContext) {
		// Every call replaces the stored context with the application context, so no Activity
		// context is kept by the shared instance.
		manager.context = appContext.getApplicationContext();
		return manager;
	}

	/**
	 * 用来设置AppKey
	 *
	 * @param appKey
	 */
	public void setAppKey(String appKey) {
		// Values set before the service is bound are kept here and pushed in pushSettingsToService
		// once it connects; the other setters work the same way.
		this.appkey = appKey;
		if (ibeaconService != null) {
			ibeaconService.setAppkey(this.appkey);
		}
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so the next start binds again instead of calling a disconnected service.
			ibeaconService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only the in-process ServiceBinder carries the service; any other binder leaves the
			// manager unbound.
			if (!(service instanceof ServiceBinder)) {
				return;
			}
			ServiceBinder binder = (ServiceBinder) service;
			ibeaconService = binder.getService();
			// Settings must reach the service before start, because the service installs its
			// ranging listener only if a notifier is already set when AltBeacon connects.
			pushSettingsToService();
			// This is the second call to start; the first one only bound the service.
			start();
		}
	};

	private void pushSettingsToService() {
		/*
		 * iBeacon看不到时间间隔
		 */
		ibeaconService.setBetweenScanPeriod(betweenScanPeriod);
		/*
		 * iBeacon扫描页样持续时间间隔
		 */
		ibeaconService.setScanPeriod(scanPeriod);
		/*
		 * 是否开启调试模式
		 */
		ibeaconService.setDebug(isDebug);

		ibeaconService.setAppkey(appkey);

		ibeaconService.setDecryptMode(decryptMode);

		ibeaconService.setRangeNotifier(notifier);
	}

	/**
	 * setter method for between time to scan beacon between (ms)
	 *
	 * @param time ms
	 */
	public void setBetweenScanPeriod(int time) {
		this.betweenScanPeriod = time;
		if (ibeaconService != null) {
			ibeaconService.setBetweenScanPeriod(this.betweenScanPeriod);
		}
	}

	/**
	 * setter method for time to scan beacon
	 *
	 * @param time ms
	 */
	public void setScanPeriod(int time) {
		this.scanPeriod = time;
		if (ibeaconService != null) {
			ibeaconService.setScanPeriod(this.scanPeriod);
		}
	}

	/**
	 * 开始iBeacon
	 */
	public void start() {
		if (ibeaconService != null) {
			try {
				ibeaconService.startRangingBeacons();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// Binding is asynchronous, so ranging begins from onServiceConnected, not here.
			bindIbeaconService();
		}
	}

	/**
	 * bind iBeacon service.
	 */
	private void bindIbeaconService() {
		Intent service = new Intent(context, CTBeaconService.class);
		/**
		 * {@link Context.BIND_AUTO_CREATE}
		 */
		this.context.bindService(service, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 停止iBeacon
	 */
	public void stop() {
		// Before the service is bound there is nothing to stop, so the call does nothing.
		if (ibeaconService != null) {
			try {
				ibeaconService.stopRangingBeacons();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * registerNotifier
	 *
	 * @param notifier CTRangeNotifier
	 * @return CTBeaconManager
	 */
	public CTBeaconManager registerNotifier(CTRangeNotifier notifier) {
		// Register before start: the service's availability checks report failures through this
		// notifier.
		this.notifier = notifier;
		if (ibeaconService != null) {
			ibeaconService.setRangeNotifier(notifier);
		}
		// Returns the shared instance so calls can be chained.
		return manager;
	}

	/**
	 * set iBeacon decrypt mode.
	 * {@link Mode}
	 *
	 * @param mode iBeacon decrypt mode.
	 */
	public void setDecryptMode(int mode) {
		this.decryptMode = mode;
		if (ibeaconService != null) {
			ibeaconService.setDecryptMode(this.decryptMode);
		}
	}

	/**
	 * getter method of decrypt mode.
	 *
	 * @return int
	 * @see {@link Mode}
	 */
	public int getDecryptMode() {
		return this.decryptMode;
	}

	/**
	 * @param timeout
	 */
	public void setNetRequestTimeout(final int timeout) {
		// This is a static setting and applies whether or not the service is bound.
		IBeaconHttpClient.setConnectionTimeout(timeout);
	}

	public void setDebugMode(final boolean debug) {
		this.isDebug = debug;
		if (ibeaconService != null) {
			ibeaconService.setDebug(isDebug);
		}
	}

	public void setMaxScanBeacons(final int beaconsNumber) {
		// Zero or negative values are ignored, so once a limit is set it stays in force.
		if (beaconsNumber > 0) {
			BeaconRangeHelper.setMaxBeacons(beaconsNumber);
		}
	}

	/**
	 * 是否按应用过滤  按应用过滤:BEACON_FILTER_ONLY_APP     所有广播:BEACON_FILTER_ALL
	 * @param flags
	 */
	public void setFilterByApp(int flags) {
		// The flag is read when each network request is built, so it applies from the next scan
		// result on.
		BeaconRangeHelper.setFilterApp(flags);
	}
}
