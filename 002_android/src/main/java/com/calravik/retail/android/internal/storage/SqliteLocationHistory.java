/*
 * Keeps a short rolling history of device locations in the locationhistory table and derives
 * movement figures from it. addLocation appends a row and trims the oldest ones so that no more
 * than the cap remain. hasEnoughLocations, averageSpeed and isStalled read back the newest rows
 * through loadRecent, which returns them oldest first. Each public method opens its own handle
 * from the shared DatabaseHelper and closes it before returning, so the calls need no particular
 * order. The migration registered in the constructor drops and recreates the table for fresh
 * databases and for upgrades from versions below 2, discarding stored rows.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.store.ConfigStore;
import com.calravik.retail.android.internal.util.GeoDistance;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class SqliteLocationHistory implements ConfigStore {
    /**
     * Number of newest rows averageSpeed works over, and the row count hasEnoughLocations
     * requires.
     */
    private final int minCount;
    /**
     * Cap on stored rows and the window isStalled examines; isStalled stays false until this many
     * rows exist.
     */
    private final int maxCount;
    private final DatabaseHelper dbHelper;

    public SqliteLocationHistory(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;

        minCount = 5;
        maxCount = 10;

        dbHelper.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS locationhistory;");
                db.execSQL("CREATE TABLE locationhistory ( timestamp INTEGER, latitude REAL, longitude REAL, accuracy INTEGER);");
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion) {
                if (oldVersion < 2)
                    create(db);
            }
        });
    }

    public void addLocation(Location location) {
        SQLiteDatabase db = dbHelper.open();
        try {
            long count = countRows(db);
            // Math.max keeps the cap at or above minCount even if the two limits were swapped, so
            // hasEnoughLocations can still become true. With 5 and 10 the cap is 10.
            int max = Math.max(minCount, maxCount);
            // Example: with 10 rows stored and max 10, count - max + 1 = 1 row is deleted, and the
            // insert brings the total back to 10.
            if (count >= max) {
                // Drop the oldest rows so that at most max entries remain after the insert
                String sql = "DELETE FROM locationhistory WHERE rowid IN "+
                        "(SELECT rowid FROM locationhistory ORDER BY rowid ASC LIMIT " + (count - max + 1) + ")";

                db.execSQL(sql);
            }

            ContentValues values = new ContentValues();
            values.put("timestamp", location.getTime());
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("accuracy", location.getAccuracy());

            db.insert("locationhistory", null, values);
        } finally {
            db.close();
        }
    }

    public boolean hasEnoughLocations() {
        return getEntryCount() >= minCount;
    }

    public double averageSpeed() {
        // Entries come oldest first, so each step below pairs two consecutive readings; with fewer
        // than two rows nothing is summed and the method returns 0.
        List<Location> entries = loadRecent(minCount);
        double totalDist = 0;
        long totalDeltaTime = 0;
        Location lastLoc = null;

        for (Location loc : entries) {
            if (lastLoc != null) {
                // Distance between consecutive locations
                double dist = GeoDistance.haversineDistance(
                    lastLoc.getLatitude(), lastLoc.getLongitude(),
                    loc.getLatitude(), loc.getLongitude()
                );
                // Math.abs keeps each time gap positive whatever the order of the timestamps.
                long deltaTime = Math.abs(
                    loc.getTime() - lastLoc.getTime()
                );

                totalDist += dist;
                totalDeltaTime += deltaTime;
            }
            lastLoc = loc;
        }

        // Example: readings at 0, 5000 and 15000 ms with step distances 10 and 20 give 30 / 15 s =
        // 2 distance units per second; equal timestamps give 0 instead of a division by zero.
        if (totalDeltaTime > 0) {
            double seconds = totalDeltaTime / 1000.0;
            return totalDist / seconds;
        } else {
            return 0;
        }
    }

    /**
     * True only when the newest maxCount locations are pairwise consistent, meaning every two of
     * them lie no farther apart than the sum of their accuracies.
     */
    public boolean isStalled() {
        if (getEntryCount() < maxCount)
            return false;

        List<Location> entries = loadRecent(maxCount);

        // Walks back from the newest entry; at step i, baseLoc is the (i+1)-th newest and is
        // compared with the i entries newer than it, so step 0 checks nothing and every pair is
        // checked once.
        ListIterator<Location> iter = entries.listIterator(entries.size());
        for (int i=0; i < maxCount && iter.hasPrevious(); i++) {
            Location baseLoc = iter.previous();
            if (!locationsCanBeConsistent(entries, i, baseLoc))
                return false;
        }

        return true;
    }

    private long getEntryCount() {
        SQLiteDatabase db = dbHelper.open();
        try {
            return countRows(db);
        } finally {
            db.close();
        }
    }

    private static long countRows(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, "locationhistory");
    }

    private List<Location> loadRecent(int limit) {
        SQLiteDatabase db = dbHelper.open();
        try {
            return queryRecent(limit, db);
        } finally {
            db.close();
        }
    }

    /**
     * Selects the newest limit rows by descending rowid, then reverses the list so callers get
     * them in insertion order, oldest first; fewer stored rows simply yield a shorter list.
     */
    private static List<Location> queryRecent(int limit, SQLiteDatabase db) {
        List<Location> result = new LinkedList<Location>();
        Cursor cursor = db.query("locationhistory",
                new String[]{
                        "timestamp",
                        "latitude",
                        "longitude",
                        "accuracy"
                },
                null, null,
                null, null, "rowid DESC",
                limit+"");
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Location loc = new Location("SQLite");
                    loc.setTime(cursor.getLong(0));
                    loc.setLatitude(cursor.getDouble(1));
                    loc.setLongitude(cursor.getDouble(2));
                    loc.setAccuracy(cursor.getFloat(3));
                    result.add(loc);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        Collections.reverse(result);

        return result;
    }

    // Checks baseLoc against the i most recent entries, allowing for both accuracies
    private static boolean locationsCanBeConsistent(List<Location> entries, int i, Location baseLoc) {
        ListIterator<Location> iter = entries.listIterator(entries.size());
        for (int j=0; j < i && iter.hasPrevious(); j++) {
            Location locToCompare = iter.previous();
            double dist = GeoDistance.haversineDistance(baseLoc.getLatitude(), baseLoc.getLongitude(), locToCompare.getLatitude(), locToCompare.getLongitude());
            // The negated <= also treats a NaN distance as inconsistent.
            if (!(dist <= baseLoc.getAccuracy() + locToCompare.getAccuracy()))
                return false;
        }
        return true;
    }
}
