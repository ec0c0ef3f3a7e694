package com.calravik.retail.android;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.NotificationConverter;

/**
 * Class holding information on a notification.
 * 
 * A list of instances of this class is provided to
 * {@link NotificationFilterReceiver#filterNotifications} by Plot to allow
 * filtering of notifications.
 * 
 * <p>
 * Use {@link NotificationFilterUtil.Batch#getNotifications()} to see which
 * notifications were computed by Plot and
 * {@link NotificationFilterUtil.Batch#sendNotifications(java.util.List)} to indicate
 * which notifications should be shown.
 */
public final class FilterableNotification implements Parcelable {
    /**
     * Equality and hashCode use only id. Message, data and notification can change and do not
     * affect identity.
     */
    private final String id;
    private String message;
    private String data;
    private Notification notification = null;
    private final double geofenceLatitude;
    private final double geofenceLongitude;
    private final String trigger;
    private final int dwellingMinutes;
    
    /**
     * True for instances from the public constructor, false for those the converter builds from a
     * Trigger; isFilterable() returns this flag.
     */
    private final boolean filterable;

    public FilterableNotification(String id,
                                  String message,
                                  String data,
                                  double geofenceLatitude,
                                  double geofenceLongitude,
                                  String trigger,
                                  int dwellingMinutes) {
        this(id, message, data, geofenceLatitude, geofenceLongitude, trigger, dwellingMinutes, true);
    }
    
    private FilterableNotification(String id,
                                   String message,
                                   String data,
                                   double geofenceLatitude,
                                   double geofenceLongitude,
                                   String trigger,
                                   int dwellingMinutes,
                                   boolean filterable) {
        this.id = id;
        this.message = message;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
        this.filterable = filterable;
    }

    /** @return Trigger id */
    public String getId() {
        return id;
    }

    /** @return Notification subject */
    public String getMessage() {
        return message;
    }

    /** @param message Set the text that will be set when showing the notification */
    public void setMessage(String message) {
        this.message = message;
    }
    
    /** @return arbitrary data for the notification */
    public String getData() {
        return data;
    }

    /** @param data Set the arbitrary data that will be set when showing the notification */
    public void setData(String data) {
        this.data = data;
    }

    /** 
     * @return The notification.
     * 
     * In the case {@link #setNotification} has not been called, returns null.
     *  */
    public Notification getNotification() {
        return notification;
    }

    /**
     * Set a notification to be shown by Plot if the notification isn't filtered
     * instead of showing the default notification.
     */
    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    /** @return the latitude for the geofence that this notification matched */
    public double getGeofenceLatitude() {
        return geofenceLatitude;
    }

    /** @return the longitude for the geofence that this notification matched */
    public double getGeofenceLongitude() {
        return geofenceLongitude;
    }

    /** @return the trigger type that caused this notification */
    public String getTrigger() {
        return trigger;
    }
    
    public static final Parcelable.Creator<FilterableNotification> CREATOR = new Parcelable.Creator<FilterableNotification>() {
        public FilterableNotification createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        public FilterableNotification[] newArray(int size) {
            return createArray(size);
        }

        // Reads fields in exactly the order writeToParcel writes them. Adding or moving a field on
        // one side only shifts every later read.
        private FilterableNotification fromParcel(Parcel parcel) {
            FilterableNotification notification = new FilterableNotification(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt() == 1
                    );
            // The 1/0 marker written before the optional Notification means a null notification is
            // never written as a parcelable.
            if (parcel.readInt() == 1) {
                notification.setNotification((Notification) parcel.readParcelable(FilterableNotification.class.getClassLoader()));
            }

            return notification;
        }

        private FilterableNotification[] createArray(int size) {
            return new FilterableNotification[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Layout: id, message, data, latitude, longitude, trigger, dwellingMinutes, filterable as 1/0,
     * then a 1/0 presence flag followed by the Notification if it is present.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(message);
        dest.writeString(data);
        dest.writeDouble(geofenceLatitude);
        dest.writeDouble(geofenceLongitude);
        dest.writeString(trigger);
        dest.writeInt(dwellingMinutes);
        dest.writeInt(filterable ? 1 : 0);
        if (notification != null) {
            dest.writeInt(1);
            dest.writeParcelable(notification, 0);
        }
        else {
            dest.writeInt(0);
        }
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }

        // Compares the exact class rather than using instanceof.
        if (that == null || !FilterableNotification.class.equals(that.getClass())) {
            return false;
        }

        FilterableNotification other = (FilterableNotification)that;

        // A null id throws NullPointerException here and in hashCode.
        return id.equals(other.id);
    }

    /** @return the minutes spent in the geofence before this notification was triggered */
    public int getDwellingMinutes() {
        return dwellingMinutes;
    }
    
    @Override
    public int hashCode() {
        return id.hashCode();
    }
    
    @Override
    public String toString() {
        // Only reports whether a Notification is set, not its contents.
        return String.format("FilterableNotification(id = %s, message = %s, data = %s, notification = %s, trigger = %s)", 
                id, message, data, notification == null ? "null" : "[notification]", trigger);
    }

    /**
     * Builds a FilterableNotification from a Trigger and reports which notifications count as
     * filterable.
     */
    static final NotificationConverter converter = new NotificationConverter() {
        @Override
        public FilterableNotification toNotification(Trigger trigger) {
            GeoLocation location = trigger.getLocation();
            
            // Without a location both coordinates are NaN. Test them with Double.isNaN, since NaN
            // never equals itself.
            double latitude = location != null ? location.getLatitude() : Double.NaN;
            double longitude = location != null ? location.getLongitude() : Double.NaN;
            
            String triggerStr;
            // Exit takes precedence over dwelling: an exit trigger with 5 dwelling minutes is
            // still "exit". Otherwise more than 0 minutes gives "dwelling", and 0 or less gives
            // "enter".
            if (trigger.isTriggerOnExit()) {
                triggerStr = "exit";
            }
            else {
                triggerStr = trigger.getDwellingMinutes() > 0 ? "dwelling" : "enter";
            }
            
            // Passes filterable = false, so isFilterable() is false for every notification built
            // here.
            return new FilterableNotification(
                    trigger.getId(),
                    trigger.getMessage(),
                    trigger.getData(),
                    latitude,
                    longitude,
                    triggerStr,
                    trigger.getDwellingMinutes(),
                    false);
        }

        // True only for instances made by the public constructor, or parcelled with the flag set
        // to 1.
        @Override
        public boolean isFilterable(FilterableNotification notification) {
            return notification.filterable;
        }
    };
}
