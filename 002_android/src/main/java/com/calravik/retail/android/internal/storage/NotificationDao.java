/*
 * Stores geofence definitions in a SQLite "notifications" table keyed by a unique remote_id.
 * Timespans, cooldown groups and entered ids come from the DatabaseStore passed in as
 * notificationCache. Each public method opens its own database through dbHelper and closes it in a
 * finally block. Saving upserts rows and clears their offered flag, setGeofenceOffered sets that
 * flag, and reads with includeOffered false skip offered rows. getDistanceTo builds on
 * getGeofences to report how far a location is from the nearest edge of any stored geofence, and
 * the constructor registers the table's schema migration with dbHelper.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.store.DatabaseStore;
import com.calravik.retail.android.internal.store.GeoStore;
import com.calravik.retail.android.internal.util.GeoDistance;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements GeoStore on top of DatabaseHelper; table columns map one to one onto Geofence fields,
 * except timespans and cooldown groups, which are looked up per remote id in notificationCache.
 */
public final class NotificationDao implements GeoStore {
    /**
     * Receives every saved geofence and supplies timespans, cooldown groups, entered ids and
     * trigger cleanup; it is not the notifications table itself.
     */
    private final DatabaseStore notificationCache;
    /**
     * Opened once per call; the constructor also registers this class's migration on it.
     */
    private final DatabaseHelper dbHelper;

    public NotificationDao(DatabaseStore notificationCache, DatabaseHelper dbHelper) {
        this.notificationCache = notificationCache;
        this.dbHelper = dbHelper;

        // The migration is handed to the helper at construction, so it is in place before the
        // helper creates or upgrades the database through it.
        dbHelper.addMigration(new DatabaseMigration() {
            @Override public final void create(SQLiteDatabase db) {
                // Dropping first lets create also serve as a full reset when upgrade calls it on
                // an existing database.
                String query = "DROP TABLE IF EXISTS %s;";
                db.execSQL(String.format(query, "notifications"));

                String notifications = "CREATE TABLE notifications ( "
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,  "
                    + "remote_id TEXT, "
                    + "latitude REAL, "
                    + "longitude REAL, "
                    + "message TEXT, "
                    + "shown INTEGER, "
                    + "data TEXT, "
                    + "match_range INTEGER, "
                    + "trigger_on_exit INTEGER, "
                    + "dwelling_minutes INTEGER, "
                    + "offered INTEGER);";
                db.execSQL(notifications);

                // The unique index on remote_id means the update in upsertNotification touches at
                // most one row.
                String notif_id_index = "CREATE UNIQUE INDEX IF NOT EXISTS notifications_remote_id_idx ON notifications(remote_id)";
                db.execSQL(notif_id_index);
            }

            @Override public final void upgrade(SQLiteDatabase db, int oldVersion) {
                // Upgrading from any version below 7 drops and recreates the table, so stored
                // notifications are discarded rather than altered; databases at 7 or later are
                // left as they are.
                if (oldVersion < 7) {
                    create(db);
                }
            }
        });
    }

    /**
     * Persist the given list of notifications.
     *
     * @param notifications the notifications to save.
     */
    @Override public final void saveGeofences(List<Geofence> notifications) {
        SQLiteDatabase db = dbHelper.open();
        try {
            for (Geofence notification : notifications) {
                upsertNotification(notification, db);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Tries an update by remote_id first and inserts only when no row matched, so saving the same
     * id twice leaves one row.
     */
    private void upsertNotification(Geofence notification, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("latitude", notification.getLocation().getLatitude());
        values.put("longitude", notification.getLocation().getLongitude());
        values.put("message", notification.getMessage());
        values.put("data", notification.getData());
        values.put("match_range", notification.getMatchRange());
        // Resetting offered on every save makes a geofence that was already offered appear again
        // in getGeofences(false).
        values.put("offered", 0);
        values.put("trigger_on_exit", notification.isTriggerOnExit() ? 1 : 0);
        values.put("dwelling_minutes", notification.getDwellingMinutes());

        int rows = db.update("notifications", values, "remote_id = ?", new String[]{notification.getId()});
        // Zero rows means the id is new; remote_id is added only for the insert because the update
        // already filters on it.
        if (rows != 1) {
            values.put("remote_id", notification.getId());
            db.insert("notifications", null, values);
        }

        // Runs after the row is written, once per geofence, so the cache receives the geofences in
        // the same order as the table.
        notificationCache.saveGeofence(notification);
    }

    /**
     * Changes only the offered column; an unknown id matches no row and nothing happens.
     */
    @Override public final void setGeofenceOffered(String id, boolean offered) {
        SQLiteDatabase db = dbHelper.open();
        try {
            ContentValues values = new ContentValues();
            values.put("offered", offered ? 1 : 0);
            db.update("notifications", values, "remote_id = ?", new String[]{id});
        } finally {
            db.close();
        }
    }

    /**
     * Returns absent when no row has this remote_id. Unlike queryNotifications, offered rows are
     * returned here and isWithinTimespans is not consulted.
     */
    @Override public final Maybe<Geofence> getGeofence(String id) {
        SQLiteDatabase db = dbHelper.open();
        try {
            Cursor cursor = null;
            try {
                String[] select = new String[] {
                    "remote_id", "latitude", "longitude", "message", "data", "match_range", "trigger_on_exit", "dwelling_minutes"
                };

                // The order of select must match the indexes read below: 0 remote_id, 1 latitude,
                // 2 longitude, 3 message, 4 data, 5 match_range, 6 trigger_on_exit, 7
                // dwelling_minutes.
                cursor = db.query("notifications", select, "remote_id = ?", new String[] { id }, null, null, null);

                if (!cursor.moveToFirst()) {
                    return Optionals.absent();
                }

                return new Some<Geofence>(
                    new Geofence(
                        cursor.getString(0),
                        new GeoLocation(cursor.getDouble(1), cursor.getDouble(2)),
                        cursor.getString(3),
                        notificationCache.getTimespans(cursor.getString(0)),
                        cursor.getString(4),
                        cursor.getInt(5),
                        cursor.getInt(6) == 1,
                        cursor.getInt(7),
                        notificationCache.getCooldownGroups(cursor.getString(0))));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.close();
        }
    }

    /**
     * Removes only the table row; unlike deleteAll it does not call notificationCache.
     */
    @Override public final void removeGeofence(String id) {
        SQLiteDatabase db = dbHelper.open();
        try {
            db.delete("notifications", "remote_id = ?", new String[] { id });
        } finally {
            db.close();
        }
    }

    /**
     * Reads all remote ids before deleting every row, since the delete would lose them. It then
     * hands them to notificationCache.deleteTriggers on the same open database.
     */
    @Override public final void deleteAll(boolean forgetEntered) {
        SQLiteDatabase db = dbHelper.open();
        try {
            List<String> ids = new ArrayList<String>();

            Cursor cursor = null;
            try {
                String[] select = new String[] { "remote_id" };
                cursor = db.query("notifications", select, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        ids.add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            db.delete("notifications", null, null);

            notificationCache.deleteTriggers(forgetEntered, ids, db);
        } finally {
            db.close();
        }
    }

    /**
     * Returns absent when getGeofences(false) yields nothing; otherwise returns the smallest edge
     * distance over all the geofences it yields.
     */
    @Override public final Maybe<Double> getDistanceTo(Location location) {
        Maybe<Double> nearest = Optionals.absent();
        double minDistance = Double.MAX_VALUE;

        Set<Geofence> notifications;

        SQLiteDatabase db = dbHelper.open();
        Set<String> triggered;
        try {
            // Offered geofences and those outside their timespans are not considered, since
            // getGeofences(false) filters out both.
            notifications = getGeofences(false);
            triggered = notificationCache.getEnteredIds();
        } finally {
            db.close();
        }

        for (Geofence notification : notifications) {
            double distance = GeoDistance.haversineDistance(
                notification.getLocation().getLatitude(),
                notification.getLocation().getLongitude(),
                location.getLatitude(),
                location.getLongitude());

            double linearDistance;
            // For a trigger-on-exit geofence that has already been entered, the edge that matters
            // is the way out, so the result is how far inside the range the location is. Example:
            // match range 100 and distance 30 give 70.
            if (notification.isTriggerOnExit() && triggered.contains(notification.getId())) {
                linearDistance = Math.max(0, notification.getMatchRange() - distance);
            } else {
                // Otherwise it is the distance to the boundary from outside, clamped to 0 when
                // inside. Example: range 100 and distance 250 give 150; distance 80 gives 0.
                linearDistance = Math.max(0, distance - notification.getMatchRange());
            }

            // The isAbsent check lets the first geofence set the minimum regardless of the
            // Double.MAX_VALUE start value.
            if (nearest.isAbsent() || linearDistance < minDistance) {
                nearest = new Some<Double>(linearDistance);
                minDistance = linearDistance;
            }
        }

        return nearest;
    }

    @Override public final Set<Geofence> getGeofences(boolean includeOffered) {
        SQLiteDatabase db = dbHelper.open();
        try {
            return queryNotifications(includeOffered, db);
        } finally {
            db.close();
        }
    }

    /**
     * Uses a database the caller has already opened and leaves closing it to the caller; only the
     * cursor is closed here.
     */
    private Set<Geofence> queryNotifications(boolean includeOffered, SQLiteDatabase db) {
        String[] select = new String[] {
            "remote_id", "latitude", "longitude", "message", "data", "match_range", "trigger_on_exit", "dwelling_minutes"
        };

        // A null where clause returns every row, offered or not.
        String whereClause = includeOffered ? null : "offered = 0";

        Cursor cursor = db.query("notifications", select, whereClause, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                // Collections.emptySet is immutable, so callers cannot add to the result when no
                // row matched.
                return Collections.emptySet();
            }

            Set<Geofence> notifications = new HashSet<Geofence>();

            while (!cursor.isAfterLast()) {
                List timespans = notificationCache.getTimespans(cursor.getString(0));
                List cooldownGroups = notificationCache.getCooldownGroups(cursor.getString(0));
                // Rows for which isWithinTimespans returns false are left out of the result, though
                // their timespans and cooldown groups were already read.
                if (notificationCache.isWithinTimespans(timespans)) {
                    notifications.add(new Geofence(
                        cursor.getString(0),
                        new GeoLocation(cursor.getDouble(1), cursor.getDouble(2)),
                        cursor.getString(3),
                        timespans,
                        cursor.getString(4),
                        cursor.getInt(5),
                        cursor.getInt(6) == 1,
                        cursor.getInt(7),
                        cooldownGroups));
                }
                // Also runs for rows that were skipped, so the loop always reaches the end of the
                // cursor.
                cursor.moveToNext();
            }

            return notifications;
        } finally {
            cursor.close();
        }
    }
}
