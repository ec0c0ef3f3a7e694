/*
 * Holds one scanned beacon's distance and its uuid-major-minor key for upload; Gson serialises the
 * fields under their own names.
 */
package cn.dorrenex.http;

import android.util.Log;

import cn.dorrenex.device.Strings;

import org.altbeacon.beacon.Beacon;

public class BeaconData {

	/**
	 * Stays -1 when the library reports a NaN or infinite distance.
	 */
	private double distance = -1;
	private String uumm;

	public BeaconData() {
	}

	public BeaconData(Beacon data) {
		double accuracy = data.getDistance();
		if(!(Double.isNaN(accuracy) || Double.isInfinite(accuracy))){
			distance = accuracy;
		}
		Log.d("BeaconData", "distance ==> " + distance);
		// Built by Strings.join, so the key reads uuid, major and minor joined by hyphens.
		uumm = Strings.join(data.getId1().toString(), data.getId2().toInt(), data
				.getId3().toInt());
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getUumm() {
		return uumm;
	}

	public void setUumm(String uumm) {
		this.uumm = uumm;
	}

	@Override
	public String toString() {
		return "BeaconData [distance=" + distance + ", uumm=" + uumm + "]";
	}

}
