package com.calravik.retail.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The purpose of this service is to allow filtering of notifications
 * before they are shown.
 * 
 * A class subclassing this class should override {@link #filterNotifications}
 * to return a list of the notifications that should actually be shown.
 */
public abstract class NotificationFilterReceiver extends IntentService implements NotificationFilter {
    private static final Random random = new Random();
    /**
     * Test results keyed by testId, shared by all instances and only touched while holding lock.
     */
    private static final Map<String, List<FilterableNotification>> pendingResults = new HashMap<String, List<FilterableNotification>>(0);
    private static final Object lock = new Object();
    
    private Context context = this;
    
    /**
     * Create a notification filter service.
     */
    public NotificationFilterReceiver() {
        super("NotificationFilterReceiver");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            if (!NotificationFilterUtil.isNotificationFilterIntent(intent)) {
                return;
            }

            NotificationFilterUtil.Batch batch = NotificationFilterUtil.getBatch(intent, context);

            List<FilterableNotification> result = filterNotifications(batch.getNotifications());
            
            batch.sendNotifications(result);
        } catch (Exception e) {
            Logger.error(context, "Plot/NotificationFilterReceiver", "Unhandled exception in onHandleIntent", e);
        }
    }
    
    /**
     * Override this method to control which notifications from {@code notifications}
     * should be shown.
     * 
     * @param notifications A list of notifications to filter.
     * @return A list of notifications, all which one should be made visible. An
     * empty list means that none of the notifications should be shown.
     */
    public abstract List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);
    
    /**
     * Create a test intent for filtering notifications.
     * 
     * @param notifications A non-null list of notifications 
     * @return An intent to launch this service.
     */
    public static Intent createTestFilterIntent(List<FilterableNotification> notifications) {
        Intent intent = new Intent();
        intent.setAction("com.calravik.retail.android.plot.FilterNotifications");
        ArrayList<FilterableNotification> parcelableNotifications = new ArrayList<FilterableNotification>(notifications.size());
        for (FilterableNotification notification : notifications) {
            parcelableNotifications.add(notification);
        }
        // Random id in 0..Integer.MAX_VALUE-1. Its presence makes the Batch store results for
        // getTestedNotificationsForIntent instead of starting the background service.
        intent.putExtra("testId", Integer.toString(random.nextInt(Integer.MAX_VALUE)));
        intent.putParcelableArrayListExtra("notifications", parcelableNotifications);
        return intent;
    }
    
    /**
     * Get the filtered notifications for a test intent.
     * 
     * @return The filtered notifications or null if unknown test intent.
     */
    public static List<FilterableNotification> getTestedNotificationsForIntent(Intent intent) {
        // Waits up to about three seconds: three waits of 1000 ms, each ended early by notifyAll,
        // then a final lookup. An interrupt returns null at once.
        synchronized (lock) {
            for (int i = 0; i < 3; ++i) {
                List<FilterableNotification> notifications = pendingResults.get(intent.getStringExtra("testId"));
                if (notifications != null) {
                    return notifications;
                }
                
                try {
                    // wait releases lock, which lets storeTestResults put the result and notify.
                    lock.wait(1000);
                }
                catch (InterruptedException e) {
                   return null;
                }
            }
            
            return pendingResults.get(intent.getStringExtra("testId"));
        }
    }
    
    static void storeTestResults(String testId, List<FilterableNotification> notifications) {
        synchronized (lock) {
            // notifyAll wakes every waiting caller, and each one rechecks its own testId.
            pendingResults.put(testId, notifications);
            lock.notifyAll();
        }
    }
}
