/*
 * Stores beacons in an SQLite "beacons" table for the RegionStore interface, while each beacon's
 * timespans and cooldown groups are kept by a separate DatabaseStore. The constructor registers a
 * migration with DatabaseHelper that rebuilds the table on a new database or on an upgrade from
 * below version 9. saveRegions upserts rows by remote id and hands every beacon to the cache.
 * getRegion and getAllRegions rebuild Beacon objects from a row plus the cached lists. deleteAll
 * gathers ids, deletes the rows and then has the cache drop its triggers using the same open
 * database.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.store.DatabaseStore;
import com.calravik.retail.android.internal.store.RegionStore;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.CooldownGroup;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Beacon rows live in the "beacons" table, while timespans and cooldown groups come from the
 * notificationCache, keyed by remote id. Every public method opens the database and closes it
 * before returning.
 */
public final class BeaconDatabase implements RegionStore {
    private final DatabaseHelper dbHelper;
    private final DatabaseStore notificationCache;

    /**
     * The migration must be added before the helper's first open(). open runs migrations only
     * while the stored version is below the helper's and then stores the new version, so a
     * migration added later would not run on that database.
     */
    public BeaconDatabase(DatabaseStore notificationCache, DatabaseHelper dbHelper) {
        this.notificationCache = notificationCache;
        this.dbHelper = dbHelper;
        this.dbHelper.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase db) {
                // Dropping first lets create also serve as the upgrade path; any existing beacon
                // rows are discarded.
                db.execSQL(String.format(Locale.ROOT, "DROP TABLE IF EXISTS %s;", "beacons"));
                db.execSQL("CREATE TABLE " + "beacons" + " ( "
                        + Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,  "
                        + Columns.REMOTE_ID + " TEXT, "
                        + Columns.MAJOR_ID + " INTEGER, "
                        + Columns.MINOR_ID + " INTEGER, "
                        + Columns.MESSAGE + " TEXT, "
                        + Columns.SHOWN + " INTEGER, "
                        + Columns.DATA + " TEXT, "
                        + Columns.MATCH_RANGE + " INTEGER, "
                        + Columns.TRIGGER_ON_EXIT + " INTEGER, "
                        + Columns.DWELLING_MINUTES + " INTEGER, "
                        + Columns.OFFERED + " INTEGER);");
                // The unique index keeps one row per remote id, which the update-then-insert in
                // upsertBeacon relies on.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS beacons_remote_id_idx ON beacons(remote_id)");
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion) {
                // A stored version of 8 or lower rebuilds the table; a database already at 9 is
                // left untouched.
                if (oldVersion < 9) create(db);
            }
        });
    }

    private interface Columns {
        String ID = "id";
        String REMOTE_ID = "remote_id";
        String MAJOR_ID = "major_id";
        String MINOR_ID = "minor_id";
        String MESSAGE = "message";
        String SHOWN = "shown";
        String DATA = "data";
        String MATCH_RANGE = "match_range";
        String TRIGGER_ON_EXIT = "trigger_on_exit";
        String DWELLING_MINUTES = "dwelling_minutes";
        String OFFERED = "offered";
    }

    private static final String TABLE_NAME = "beacons";

    /**
     * The order fixes the cursor indices 0 to 7 that queryBeacons reads, so reordering this array
     * changes which value each index returns. The shown and offered columns are not read.
     */
    private static final String[] PROJ_ALL = new String[] {
            Columns.REMOTE_ID,
            Columns.MAJOR_ID,
            Columns.MINOR_ID,
            Columns.MESSAGE,
            Columns.DATA,
            Columns.MATCH_RANGE,
            Columns.TRIGGER_ON_EXIT,
            Columns.DWELLING_MINUTES,
    };

    @Override
    public void saveRegions(List<Beacon> newBeacons) {
        SQLiteDatabase db = dbHelper.open();
        try {
            for (Beacon b : newBeacons) {
                upsertBeacon(b, db);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Tries an update by remote id first and inserts only when no row changed, adding remote_id to
     * the values just for the insert.
     */
    private void upsertBeacon(Beacon b, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(Columns.MAJOR_ID, b.getMajorId());
        // An absent minor id is stored as SQL NULL, which the read paths turn back into absent
        // through isNull.
        values.put(Columns.MINOR_ID, b.getMinorId().isAbsent() ? null : (Integer) b.getMinorId().get());
        values.put(Columns.MESSAGE, b.getMessage());
        values.put(Columns.DATA, b.getData());
        values.put(Columns.MATCH_RANGE, b.getMatchRange());
        // Every save, including an update, resets offered to 0, so re-saving a beacon clears an
        // earlier setRegionOffered(id, true).
        values.put(Columns.OFFERED, 0);
        values.put(Columns.TRIGGER_ON_EXIT, b.isTriggerOnExit() ? 1 : 0);
        values.put(Columns.DWELLING_MINUTES, b.getDwellingMinutes());

        int numberOfBeacons = db.update(TABLE_NAME,
                values,
                Columns.REMOTE_ID + " = ?",
                new String[] { b.getId() });

        // With the unique index the count is 0 or 1; 0 means no row had this remote id, so the
        // beacon is inserted.
        if (numberOfBeacons != 1) {
            values.put(Columns.REMOTE_ID, b.getId());
            db.insert(TABLE_NAME, null, values);
        }
        // The notificationCache is called for every beacon, whether it was inserted or updated. The
        // insert result is not checked.
        this.notificationCache.saveRegion(b);
    }

    /**
     * Sets the offered flag on a beacon.
     *
     * @param id Beacon id.
     * @param offered The value to set.
     */
    public void setRegionOffered(String id, boolean offered) {
        // An unknown id updates no row and raises no error. No read method in this class returns
        // the offered value.
        SQLiteDatabase db = dbHelper.open();
        try {
            ContentValues values = new ContentValues();
            values.put(Columns.OFFERED, offered ? 1 : 0);
            db.update(TABLE_NAME,
                    values,
                    Columns.REMOTE_ID + " = ?",
                    new String[]{ id });
        } finally {
            db.close();
        }
    }

    @Override
    public Maybe<Beacon> getRegion(String id) {
        SQLiteDatabase db = dbHelper.open();
        try {
            Cursor c = null;
            try {
                c = db.query(TABLE_NAME, new String[]{
                        Columns.REMOTE_ID,
                        Columns.MAJOR_ID,
                        Columns.MINOR_ID,
                        Columns.MESSAGE,
                        Columns.DATA,
                        Columns.MATCH_RANGE,
                        Columns.TRIGGER_ON_EXIT,
                        Columns.DWELLING_MINUTES,
                }, Columns.REMOTE_ID + " = ?", new String[] {
                        id
                }, null, null, null);
                // No row for the id gives absent without touching the cache.
                if (!c.moveToFirst())
                    return Optionals.absent();
                // Column 0 is remote_id, the key the notificationCache uses for timespans and
                // cooldown groups.
                List<Timespan> timespans = notificationCache.getTimespans(c.getString(0));
                List<CooldownGroup> cooldownGroups = notificationCache.getCooldownGroups(c.getString(0));
                // Indices follow the projection above: 0 remote_id, 1 major_id, 2 minor_id, 3
                // message, 4 data, 5 match_range, 6 trigger_on_exit, 7 dwelling_minutes.
                // trigger_on_exit counts as true only when it is 1.
                return new Some<Beacon>(new Beacon(c.getString(0), c.getInt(1),
                        c.isNull(2) ? Optionals.<Integer>absent() : new Some<Integer>(c.getInt(2)),
                        c.getString(3), timespans, c.getString(4), c.getInt(5),
                        c.getInt(6) == 1, c.getInt(7), cooldownGroups));

            } finally {
                if (c != null)
                    c.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Ids must be collected before the delete removes them. The cursor is closed first, and db
     * stays open so the notificationCache can use it within the same open.
     */
    @Override
    public void deleteAll(boolean forgetEntered) {
        SQLiteDatabase db = dbHelper.open();
        try {
            List<String> beaconList = new ArrayList<>();
            Cursor c = null;
            try {
                c = db.query(TABLE_NAME, new String[]{
                        Columns.REMOTE_ID }, null, null, null, null, null);
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        beaconList.add(c.getString(0));
                        c.moveToNext();
                    }
                }
            } finally {
                if (c != null)
                    c.close();
            }
            // A null where clause deletes every row in the table.
            db.delete(TABLE_NAME, null, null);
            // forgetEntered is passed through unchanged; what it keeps or removes is decided by
            // the cache.
            this.notificationCache.deleteTriggers(forgetEntered, beaconList, db);
        } finally {
            db.close();
        }
    }

    @Override
    public Set<Beacon> getAllRegions() {
        SQLiteDatabase db = dbHelper.open();
        try {
            return queryBeacons(db);
        } finally {
            db.close();
        }
    }

    /**
     * The cursor is closed in finally on every path, including the early empty return.
     */
    private Set<Beacon> queryBeacons(SQLiteDatabase db) {
        Cursor c = db.query(TABLE_NAME, PROJ_ALL, null, null, null, null, null);
        try {
            //If no rows are found return empty set.
            if (!c.moveToFirst()) {
                // Collections.emptySet is immutable, so callers must not add to the result when
                // the table is empty.
                return Collections.emptySet();
            }
            else {
                // A HashSet does not keep row order.
                Set<Beacon> beacons = new HashSet<>();
                while (!c.isAfterLast()) {
                    List<Timespan> storedTimespans = notificationCache.getTimespans(c.getString(0));
                    List<CooldownGroup> storedCooldownGroups = notificationCache.getCooldownGroups(c.getString(0));
                    // Only beacons whose timespans pass the notificationCache's check are returned.
                    if (notificationCache.isWithinTimespans(storedTimespans)) {
                        beacons.add(new Beacon(
                                c.getString(0),   // remote_id
                                c.getInt(1),    // major_id
                                c.isNull(2)     // minor_id
                                        ? Optionals.<Integer>absent()
                                        : new Some<Integer>(c.getInt(2)),
                                c.getString(3),   // message
                                storedTimespans,
                                c.getString(4),   // data
                                c.getInt(5),    // match_range
                                c.getInt(6) == 1, // trigger_on_exit
                                c.getInt(7),    // dwelling_minutes
                                storedCooldownGroups
                        ));
                    }
                    // The cursor advances for filtered-out rows too, so the loop ends after the
                    // last row.
                    c.moveToNext();
                }
                return beacons;
            }
        } finally {
            c.close();
        }
    }
}
