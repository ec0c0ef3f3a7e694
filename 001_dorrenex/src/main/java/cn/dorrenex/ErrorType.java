package cn.dorrenex;

/**
 * define error type.
 */
public enum ErrorType {
	/**
	 * Error Type for CT iBeacon.
	 * Error Type of Android Version below 4.3
	 */
	ERR_ANDROID_BELOW_43(1, "Android版本低于4.3"),
	/**
	 * Error Type for CT iBeacon.
	 * Error Type of Bluetooth Version below 4.0
	 */
	ERR_BLUETOOTH_BELOW_4(2, "蓝牙版本低于4.0"),
	/**
	 * Error Type for CT iBeacon.
	 * Error Type of Bluetooth closed.
	 */
	ERR_BLUETOOTH_CLOSED(3, "蓝牙处于关闭状态"),
	/**
	 * Error Type for CT iBeacon.
	 * Error Type of network closed.
	 */
	ERR_PHONE_NET_CLOSED(4, "网络处于关闭状态"),

	/**
	 * Error Type for CT iBeacon.
	 * Error Type of iBeacon scan timeout.
	 */
	ERR_SCAN_TIMEOUT(5, "iBeacon扫描超时"),
	/**
	 * Error Type for CT iBeacon.
	 * Error Type of Http connect timeout.
	 */
	ERR_NET_TIMEOUT(6, "网络连接超时"),

	/**
	 * Error Type for CT iBeacon
	 * Error Type of ibeacon scanning failure.
	 */
	ERR_SCAN_FAILED(7, "iBeacon扫描失败"),

	/**
	 * Unknown error type.
	 * 未知错误
	 */
	ERR_UNKNOWN(-1, "未知错误"),

	SUCCESS(0, "成功");

	private String message;
	private int value;

	private ErrorType(int v, String msg) {
		this.value = v;
		this.message = msg;
	}

	/**
	 * Linear search by code; unmatched codes give the ERR_UNKNOWN message. Codes must stay unique
	 * because the first match wins.
	 */
	public static String getErrorMsg(int type) {
		for (ErrorType ty : ErrorType.values()) {
			if (ty.getValue() == type) {
				return ty.getMessage();
			}
		}
		return ERR_UNKNOWN.getMessage();
	}

	public int getValue() {
		return this.value;
	}

	public String getMessage() {
		return this.message;
	}

	/**
	 * As in getErrorMsg, an unknown code maps to ERR_UNKNOWN, the same as code -1.
	 */
	public static ErrorType getType(int type) {
		for (ErrorType ty : ErrorType.values()) {
			if (ty.getValue() == type) {
				return ty;
			}
		}
		return ERR_UNKNOWN;
	}
}
