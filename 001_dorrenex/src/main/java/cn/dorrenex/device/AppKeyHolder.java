/*
 * Process-wide holder for the app key, created eagerly as a single instance.
 */
package cn.dorrenex.device;

public final class AppKeyHolder {

	private String key;

	private static AppKeyHolder instance = new AppKeyHolder();

	private AppKeyHolder() {
	}

	public static final AppKeyHolder getInstance() {
		return instance;
	}

	public final void setKey(String key) {
		this.key = key;
	}

	public final String getKey() throws RuntimeException {
		// An unset, null or empty key fails here, so setKey must run before any read.
		if (key == null || key.length() <= 0)
			throw new RuntimeException("the app key is empty!");
		return this.key;
	}

}
