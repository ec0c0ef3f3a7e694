package cn.dorrenex.http;

import cn.dorrenex.device.Strings;

/**
 * One decoded beacon: its real UUID, major and minor and the place it marks.
 */
public class ResultInfo {

	private String address;
	private String time;
	private String UUID;
	private int major;
	private int minor;
	private int status;
	private String logicID;
	private String url;
	private String title;

	public ResultInfo() {
	}

	/**
	 * @param uumm uuid, major and minor as Strings.join writes them
	 */
	public ResultInfo(String uumm) {
		int minorAt = uumm.lastIndexOf('-');
		int majorAt = uumm.lastIndexOf('-', minorAt - 1);
		this.UUID = uumm.substring(0, majorAt);
		this.major = Strings.parseIntSafe(uumm.substring(majorAt + 1, minorAt));
		this.minor = Strings.parseIntSafe(uumm.substring(minorAt + 1));
	}

	public String getAddress() {
		return address;
	}

	public String getTime() {
		return time;
	}

	public String getUUID() {
		return UUID;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getStatus() {
		return status;
	}

	public String getLogicID() {
		return logicID;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}
}
