/*
 * Keeps the last match timestamp for each named cooldown group in a "cooldown" table for the
 * CounterStore interface. The constructor registers a migration with DatabaseHelper that builds
 * the table on a new database or an upgrade from below version 8. getLastMatch reads one group's
 * value, setLastMatch overwrites it and reset clears every group, each opening and closing the
 * database per call.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.store.CounterStore;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;

import java.util.Locale;

public class CooldownDatabase implements CounterStore {
    private final DatabaseHelper dbHelper;

    public CooldownDatabase(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.dbHelper.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase db) {
                db.execSQL(String.format(Locale.ROOT, "DROP TABLE IF EXISTS %s;", "cooldown"));
                // The group name is the primary key, so each group holds at most one timestamp.
                db.execSQL("CREATE TABLE " + "cooldown" + " ( "
                        + Columns.COOLDOWN_GROUP + " TEXT PRIMARY KEY, "
                        + Columns.LAST_MATCH_TIMESTAMP + " INTEGER);");
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion) {
                // Stores at version 8 keep their timestamps on upgrade; older ones lose them
                // because create drops the table.
                if (oldVersion < 8) create(db);
            }
        });
    }

    private interface Columns {
        String COOLDOWN_GROUP = "cooldown_group";
        String LAST_MATCH_TIMESTAMP = "last_match_timestamp";
    }

    private static final String TABLE_NAME = "cooldown";

    private static final String[] PROJ_ALL = new String[] {
            Columns.LAST_MATCH_TIMESTAMP,
    };

    @Override
    public Maybe<Long> getLastMatch(String cooldownGroup) {
        SQLiteDatabase db = dbHelper.open();
        try {
            Cursor c = null;
            try {
                c = db.query(TABLE_NAME, PROJ_ALL, Columns.COOLDOWN_GROUP + " = ?", new String[] {
                        cooldownGroup }, null, null, null);
                // Absent means the group has never been set or was cleared by reset.
                if (c.moveToFirst()) return new Some<Long>(c.getLong(0));
                return Optionals.absent();
            } finally {
                if (c != null) c.close();
            }
        } finally {
            db.close();
        }
    }

    @Override
    public void setLastMatch(String cooldownGroup, long matchTimestamp) {
        SQLiteDatabase db = dbHelper.open();
        try {
            ContentValues values = new ContentValues();
            values.put(Columns.COOLDOWN_GROUP, cooldownGroup);
            values.put(Columns.LAST_MATCH_TIMESTAMP, matchTimestamp);
            // replace is an insert-or-replace, so a primary-key conflict overwrites the row:
            // setLastMatch("beacon_b1", 100) then setLastMatch("beacon_b1", 250) leaves one row
            // holding 250.
            db.replace(TABLE_NAME, null, values);
        } finally {
            db.close();
        }
    }

    @Override
    public void reset() {
        SQLiteDatabase db = dbHelper.open();
        try {
            // Afterwards getLastMatch returns absent for every group.
            db.delete(TABLE_NAME, null, null);
        } finally {
            db.close();
        }
    }
}
