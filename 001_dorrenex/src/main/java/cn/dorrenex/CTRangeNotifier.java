package cn.dorrenex;

import java.util.List;

/**
 * In network mode, results arrive on a worker thread, not the main thread.
 */
public interface CTRangeNotifier {
	/**
	 * Called with the results of a scan.
	 *
	 * @see {@link WrapperResultInfo}
	 * @param result List of WrapperResultInfo
	 */
	public void didRangeBeacons(List<WrapperResultInfo> result);

	public void onError(ErrorType type);
}
