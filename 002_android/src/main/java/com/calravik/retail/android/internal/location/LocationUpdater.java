/*
 * Requests location updates, running a task; can be marked forced.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.util.Action;

public interface LocationUpdater {

	void requestUpdates(Action task, boolean forced);

	void requestUpdates(Action task);
}
