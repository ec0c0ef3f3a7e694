/*
 * Shows a filterable notification, or cancels all of them.
 */
package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.FilterableNotification;

public interface NotificationPresenter {
    void show(FilterableNotification notification);

    void cancelAll();
}
