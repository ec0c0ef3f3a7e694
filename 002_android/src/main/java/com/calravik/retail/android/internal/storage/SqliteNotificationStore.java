/*
 * Stores per-trigger scheduling data in four SQLite tables: allowed timespans, cooldown groups,
 * the set of entered trigger ids, and dwelling entries with an expiry time. saveGeofence and
 * saveRegion replace a trigger's timespans and cooldown groups. getTimespans and getCooldownGroups
 * read those rows back, and isWithinTimespans checks timespans against the clock. updateDwelling
 * starts timers for triggers newly in range and drops those no longer listed, while
 * takeExpiredDwellingIds hands out and removes the entries whose expiry has passed. Methods that
 * touch the database open and close their own handle from the shared DatabaseHelper, except
 * deleteTriggers, which uses the caller's handle.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.CooldownGroup;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.DatabaseStore;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SqliteNotificationStore implements DatabaseStore {
    /**
     * Source of the current time for dwelling expiry, the expired-dwelling check and the timespan
     * check.
     */
    private final Clock clock;
    private final DatabaseHelper databaseHelper;

    public SqliteNotificationStore(Clock clock, final DatabaseHelper databaseHelper) {
        this.clock = clock;
        this.databaseHelper = databaseHelper;

        databaseHelper.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS notifications_timespans;");
                db.execSQL("DROP TABLE IF EXISTS notification_entered;");
                db.execSQL("DROP TABLE IF EXISTS notification_dwelling;");
                db.execSQL("DROP TABLE IF EXISTS notification_cooldown_groups;");
                db.execSQL("CREATE TABLE notifications_timespans ( id INTEGER PRIMARY KEY AUTOINCREMENT,  notification_id TEXT NOT NULL,  start TEXT,  end TEXT);");
                db.execSQL("CREATE TABLE notification_entered ( notification_id TEXT PRIMARY KEY NOT NULL);");
                db.execSQL("CREATE TABLE notification_dwelling ( notification_id TEXT PRIMARY KEY NOT NULL, expires TEXT);");
                db.execSQL("CREATE TABLE notification_cooldown_groups ( notification_id TEXT NOT NULL, cooldown_group TEXT NOT NULL, cooldown_seconds INTEGER, PRIMARY KEY(notification_id, cooldown_group));");
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion) {
                // Databases older than version 7 are rebuilt from scratch, losing their rows in
                // all four tables; at versions above 7 nothing is changed.
                if (oldVersion < 7) {
                    create(db);
                } else if (oldVersion == 7) {
                    // Only table notification_cooldown_groups is new.
                    db.execSQL("CREATE TABLE notification_cooldown_groups ( notification_id TEXT NOT NULL, cooldown_group TEXT NOT NULL, cooldown_seconds INTEGER, PRIMARY KEY(notification_id, cooldown_group));");
                }
            }
        });
    }

    @Override
    public void saveGeofence(Geofence notification) {
        SQLiteDatabase db = databaseHelper.open();
        try {
            // Deleting before inserting makes the save a replacement: the stored timespans and
            // cooldown groups become exactly those of the given geofence, and an empty list leaves
            // none.
            db.delete("notifications_timespans", "notification_id = ?", new String[]{notification.getId()});
            db.delete("notification_cooldown_groups", "notification_id = ?", new String[]{notification.getId()});
            for (Timespan timespan : notification.getTimespans()) {
                insertTimespan(db, notification.getId(), timespan);
            }
            for (CooldownGroup group : notification.getCooldownGroups()) {
                insertCooldownGroup(db, notification.getId(), group);
            }
        } finally {
            db.close();
        }
    }

    @Override
    public void saveRegion(Beacon beacon) {
        // Same replacement as saveGeofence, keyed by the beacon's id; both write to the same
        // tables, so a geofence and a beacon sharing an id overwrite each other's rows.
        SQLiteDatabase db = databaseHelper.open();
        try {
            db.delete("notifications_timespans", "notification_id = ?", new String[]{beacon.getId()});
            db.delete("notification_cooldown_groups", "notification_id = ?", new String[]{beacon.getId()});
            for (Timespan timespan : beacon.getTimespans()) {
                insertTimespan(db, beacon.getId(), timespan);
            }
            for (CooldownGroup group : beacon.getCooldownGroups()) {
                insertCooldownGroup(db, beacon.getId(), group);
            }
        } finally {
            db.close();
        }
    }

    private static void insertTimespan(SQLiteDatabase db, String id, Timespan timespan) {
        ContentValues values = new ContentValues();
        // An absent bound is stored as NULL, which getTimespans turns back into an absent date,
        // leaving the timespan open on that side.
        if (timespan.getStartDate().isAbsent()) {
            values.putNull("start");
        } else {
            // Dates are stored as toGMTString text, which has whole-second precision.
            // getTimespans and queryDwelling parse them back with new Date(String), so the
            // write and read formats must stay in step.
            values.put("start", timespan.getStartDate().get().toGMTString());
        }

        if (timespan.getEndDate().isAbsent()) {
            values.putNull("end");
        } else {
            values.put("end", timespan.getEndDate().get().toGMTString());
        }

        values.put("notification_id", id);
        db.insert("notifications_timespans", null, values);
    }

    private static void insertCooldownGroup(SQLiteDatabase db, String id, CooldownGroup group) {
        ContentValues values = new ContentValues();
        values.put("notification_id", id);
        values.put("cooldown_group", group.getId());
        // The primary key (notification_id, cooldown_group) allows one row per group for each
        // trigger.
        values.put("cooldown_seconds", group.getLimit());
        db.insert("notification_cooldown_groups", null, values);
    }


    /**
     * Uses the caller's database and leaves closing it to the caller. Entered and dwelling rows
     * are removed only when forgetEntered is true.
     */
    @Override
    public void deleteTriggers(boolean forgetEntered, List<String> ids, SQLiteDatabase db) {
        // Timespan and cooldown rows are removed for every listed id; an empty ids list changes
        // nothing.
        for(String id: ids) {
            db.delete("notifications_timespans",
                    "notification_id = ?", new String[]{id});
            db.delete("notification_cooldown_groups",
                    "notification_id = ?", new String[]{id});

            if(forgetEntered) {
                db.delete("notification_entered",
                        "notification_id = ?", new String[]{id});
                db.delete("notification_dwelling",
                        "notification_id = ?", new String[]{id});
            }
        }
    }

    /**
     * Returns a new set read from notification_entered, which is empty when no ids are stored.
     */
    public Set<String> getEnteredIds() {
        SQLiteDatabase db = databaseHelper.open();
        try {
            return queryEntered(db);
        } finally {
            db.close();
        }
    }

    private static Set<String> queryEntered(SQLiteDatabase db) {
        Cursor cursor = db.query("notification_entered",
                new String[]{"notification_id"},
                null,
                null,
                null, null, null);

        Set<String> result = new HashSet<String>();
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    result.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Replaces the whole stored set: all rows are deleted first, so passing an empty set clears
     * it.
     */
    public void saveEnteredIds(Set<String> entered) {
        SQLiteDatabase db = databaseHelper.open();
        try {
            db.delete("notification_entered", null, null);
            for (String s : entered) {
                ContentValues values = new ContentValues();
                values.put("notification_id", s);
                db.insert("notification_entered", null, values);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Makes the dwelling table hold exactly the ids of the given triggers, keeping the expiry of
     * ids already present. Example: with {A, B} stored and ids {B, C}, C is inserted with an
     * expiry of now plus its dwelling minutes, B keeps its original expiry, and A is deleted.
     */
    public void updateDwelling(Set<? extends Trigger> ids) {
        SQLiteDatabase db = databaseHelper.open();
        try {
            Set<String> newIdsInDB = new HashSet<String>();
            // A null date makes queryDwelling return every stored id, whatever its expiry.
            Set<String> oldIdsNotInRange = queryDwelling(db, null);
            Set<String> syncedOldIdsNotInRange = new HashSet<String>(oldIdsNotInRange);

            for (Trigger d : ids) {
                // An id that is already dwelling is taken off the deletion set, so its row and
                // expiry stay untouched.
                if (oldIdsNotInRange.contains(d.getId())) {
                    syncedOldIdsNotInRange.remove(d.getId());
                } else {
                    newIdsInDB.add(d.getId());
                }
            }

            for (Trigger id : ids) {
                if (newIdsInDB.contains(id.getId())) {
                    ContentValues values = new ContentValues();
                    values.put("notification_id", id.getId());
                    Calendar now = clock.getCalendar();
                    // Example: a clock time of 12:00 with 15 dwelling minutes gives an expiry of
                    // 12:15.
                    now.add(Calendar.MINUTE, id.getDwellingMinutes());
                    values.put("expires", now.getTime().toGMTString());
                    db.insert("notification_dwelling", null, values);
                }
            }

            for (String id : syncedOldIdsNotInRange) {
                db.delete("notification_dwelling",
                        "notification_id = ?", new String[]{id});
            }
        } finally {
            db.close();
        }
    }

    /**
     * With now null, returns every id; otherwise returns only ids whose expiry is strictly before
     * now, so an entry expiring exactly at now waits for a later call. The returned set is
     * read-only.
     */
    private static Set<String> queryDwelling(SQLiteDatabase db, Date now) {
        Cursor cursor = db.query("notification_dwelling",
                new String[]{"notification_id",
                        "expires"},
                null,
                null,
                null, null, null);

        try {
            if (cursor.moveToFirst()) {
                Set<String> result = new HashSet<String>();
                while (!cursor.isAfterLast()) {
                    if (now == null || new Date(cursor.getString(1)).before(now)) {
                        result.add(cursor.getString(0));
                    }
                    cursor.moveToNext();
                }

                return Collections.unmodifiableSet(result);
            } else {
                return Collections.emptySet();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads and deletes the expired entries on one handle, so a later call does not return the
     * same entry again.
     */
    public Set<String> takeExpiredDwellingIds() {
        SQLiteDatabase db = databaseHelper.open();
        try {
            Set<String> result = queryDwelling(db, clock.now());

            for (String id : result) {
                db.delete("notification_dwelling",
                        "notification_id = ?", new String[]{id});
            }

            return result;
        } finally {
            db.close();
        }
    }

    /**
     * Rows come back in no specified order, since the query has no ORDER BY; a NULL start or end
     * becomes an absent bound.
     */
    public List<Timespan> getTimespans(String id) {
        SQLiteDatabase db = databaseHelper.open();
        try {
            Cursor cursor = db.query("notifications_timespans",
                    new String[]{"start", "end"},
                    "notification_id = ?",
                    new String[]{id}, null, null, null);
            try {
                List<Timespan> result = new ArrayList<Timespan>();
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        result.add(new Timespan(
                                cursor.isNull(0)
                                        ? Optionals.absent()
                                        : new Some<Date>(new Date(cursor.getString(0))),
                                cursor.isNull(1)
                                        ? Optionals.absent()
                                        : new Some<Date>(new Date(cursor.getString(1)))));
                        cursor.moveToNext();
                    }
                }

                return result;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * An empty list places no restriction and yields true. Otherwise the clock's current time must
     * fall inside at least one timespan, with both bounds inclusive. Example: a span from 09:00
     * with no end matches at 09:00 and at any later time.
     */
    public boolean isWithinTimespans(List<Timespan> timespans) {
        if (timespans.isEmpty()) {
            return true;
        }

        Date now = clock.now();
        for (Timespan d : timespans) {
            if ((d.getStartDate().isAbsent() || now.compareTo(d.getStartDate().get()) >= 0) &&
                (d.getEndDate().isAbsent() || now.compareTo(d.getEndDate().get()) <= 0)) {

                // The current date lies within this timespan.
                return true;
            }
        }

        return false;
    }

    /**
     * Builds one CooldownGroup per stored row for the id, or returns an empty list when the id has
     * none.
     */
    public List<CooldownGroup> getCooldownGroups(String id) {
        SQLiteDatabase db = databaseHelper.open();
        try {
            Cursor cursor = db.query(
                    "notification_cooldown_groups",
                    new String[]{
                            "cooldown_group",
                            "cooldown_seconds"
                    },
                    "notification_id = ?",
                    new String[]{id}, null, null, null);
            try {
                List<CooldownGroup> result = new ArrayList<CooldownGroup>();
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        result.add(new CooldownGroup(
                                cursor.getString(0),
                                cursor.getInt(1)));

                        cursor.moveToNext();
                    }
                }

                return result;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }
}
