package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Trigger;

public interface NotificationConverter {

	/**
	 * matches tests a stored notification; toNotification builds one from a Trigger.
	 */
	boolean matches(FilterableNotification stored);

	FilterableNotification toNotification(Trigger trigger);
}
