package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Trigger;

public interface NotificationConverter {

	/**
	 * isFilterable tells a notification the app built itself; toNotification builds one from a
	 * Trigger.
	 */
	boolean isFilterable(FilterableNotification stored);

	FilterableNotification toNotification(Trigger trigger);
}
