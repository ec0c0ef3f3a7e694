/*
 * Request body that IBeaconHttpClient.doRequest turns into JSON with Gson, carrying the app key,
 * device identifiers, cell data, a time string and the scanned beacons.
 */
package cn.dorrenex.http;

import java.util.List;

public class HttpData {

	private String key;
	/**
	 * Gson uses field names as keys, so MAC and IMEI appear in upper case in the JSON.
	 */
	private String MAC;
	private String IMEI;
	private CellId cellid;
	private String time;
	private int filterApp;
	/**
	 * Null fields such as an unset list are left out of default Gson output.
	 */
	private List<BeaconData> beacons;

	public int getFilterApp() {
		return filterApp;
	}

	public void setFilterApp(int filterApp) {
		this.filterApp = filterApp;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getMAC() {
		return MAC;
	}

	public void setMAC(String mAC) {
		MAC = mAC;
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

	public CellId getCellid() {
		return cellid;
	}

	public void setCellid(CellId cellid) {
		this.cellid = cellid;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public List<BeaconData> getBeacons() {
		return beacons;
	}

	public void setBeacons(List<BeaconData> beacons) {
		this.beacons = beacons;
	}

}
