package cn.dorrenex;

/**
 * Beacon layouts that CTBeaconService adds to AltBeacon's parser list.
 */
final class BeaconUuids {

	/**
	 * iBeacon: Apple's type code 0215, a 16-byte UUID, 2-byte major and minor, then the power.
	 */
	private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

	private BeaconUuids() {
	}

	public static String[] getLayouts() {
		return new String[] { IBEACON_LAYOUT };
	}
}
