/*
 * Static helpers for beacon keys and exception-free number parsing.
 */
package cn.dorrenex.device;

public final class Strings {

	/**
	 * For example uuid "abc", major 1, minor 2 gives "abc-1-2".
	 */
	public static String join(String uuid, int major, int minor) {
		return new StringBuilder(String.valueOf(uuid))
				.append("-").append(major).append("-").append(minor).toString();
	}
	
	public static double parseDoubleSafe(String value){
		double result = -1;
		try {
			result = Double.parseDouble(value);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Any parse failure returns -1, which cannot be told apart from the input "-1".
	 */
	public static int parseIntSafe(String value){
		int result = -1;
		try {
			result = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return result;
	}

}
