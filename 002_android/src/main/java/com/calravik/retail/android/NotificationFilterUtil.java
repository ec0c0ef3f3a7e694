/*
 * Turns a filter-notifications intent into a Batch and routes what the filter keeps. Callers are
 * expected to check isNotificationFilterIntent, call getBatch, read getNotifications, then call
 * sendNotifications exactly once. The batch's testId decides the destination. Without one, both
 * the filtered list and the original full list go to PlotBackgroundService with the
 * ShowNotifications action. With one, the filtered list is stored through
 * NotificationFilterReceiver.storeTestResults, where getTestedNotificationsForIntent is waiting
 * for it.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Maybes;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for handling notification filter intents.
 */
public final class NotificationFilterUtil {
    private NotificationFilterUtil() {}
    
    /**
     * Parse the information for the filter notifications action.
     * 
     * @return batch holding the notifications and the optional test id
     */
    public static Batch getBatch(Intent intent, Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        // The extras class loader must be set before the list is read, so that the
        // FilterableNotification parcels can be unmarshalled by its CREATOR.
        intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());
        ArrayList<FilterableNotification> notifications = new ArrayList<FilterableNotification>();

        for (Parcelable p : intent.<FilterableNotification>getParcelableArrayListExtra("notifications")) {
            notifications.add((FilterableNotification)p);
        }
        
        Logger.debug(context, "Plot/NotificationFilterUtil", String.format("Received %d notifications for filtering", notifications.size()));
        for (FilterableNotification notification : notifications) {
            Logger.debug(context, "Plot/NotificationFilterUtil", "%s", notification.toString());
        }

        // Whether the intent carries a testId extra, as createTestFilterIntent adds, later decides
        // the sendNotifications branch.
        Maybe<String> testId = Maybes.of(intent.getStringExtra("testId"));

        return new Batch(context, notifications, testId);
    }
    
    /**
     * Holds one intent's unfiltered notifications together with its context and testId, and is
     * meant to be sent once.
     */
    public static final class Batch {
        private final Context context;
        private final ArrayList<FilterableNotification> notifications;
        private final Maybe<String> testId;
        
        private boolean sent = false;
    
        private Batch(Context context, ArrayList<FilterableNotification> notifications, Maybe<String> testId) {
            this.context = context;
            this.notifications = notifications;
            this.testId = testId;
        }
    
        public List<FilterableNotification> getNotifications() {
            // Returns a copy of the list, so the filter can add or remove entries without changing
            // the all_notifications list sent later. The elements themselves are shared, though,
            // so setMessage or setData on them is still visible.
            return new ArrayList<FilterableNotification>(notifications);
        }
    
        public void sendNotifications(List<FilterableNotification> notifications) {
            // A second call throws, so a filter result is never delivered twice for one batch.
            if (sent) {
                throw new IllegalStateException("Notifications already sent");
            }
            // The flag is set before any sending, so a batch stays marked as sent even if logging
            // or startService then throws.
            sent = true;
            
            Logger.debug(context, "Plot/NotificationFilterUtil", String.format("%s notifications passed", notifications.size()));
            for (FilterableNotification notification : notifications) {
                Logger.debug(context, "Plot/NotificationFilterUtil", "%s", notification.toString());
            }
            
            if (testId.isAbsent()) {
                Intent intent = new Intent(context, PlotBackgroundService.class);
                intent.setAction("com.calravik.retail.android.plot.ShowNotifications");
                intent.putParcelableArrayListExtra("filtered_notifications", NotificationFilterUtil.toArrayList(notifications));
                // this.notifications is the original unfiltered list, which lets the service see
                // both what was kept and what was computed.
                intent.putParcelableArrayListExtra("all_notifications", this.notifications);
                context.startService(intent);
            }
            else {
                // The results are copied before they are stored, so the caller's list can change
                // afterwards without affecting the stored test result.
                NotificationFilterReceiver.storeTestResults(testId.get(), new ArrayList<FilterableNotification>(notifications));
            }
        }
    }
    
    public static boolean isNotificationFilterIntent(Intent intent) {
        // A null action compares as false here rather than throwing.
        return "com.calravik.retail.android.plot.FilterNotifications".equals(intent.getAction());
    }
    
    /**
     * A null list becomes an empty ArrayList, and an ArrayList is returned as the same instance.
     * Any other List, such as Arrays.asList(a, b), is copied into a new two-element ArrayList.
     */
    private static <T> ArrayList<T> toArrayList(List<T> list) {
        if (list == null) {
            return new ArrayList<T>(0);
        } else if (list instanceof ArrayList) {
            return (ArrayList<T>)list;
        } else {
            return new ArrayList<T>(list);
        }
    }
}
