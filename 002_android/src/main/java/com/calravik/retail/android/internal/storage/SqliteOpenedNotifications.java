/*
 * Records when a notification id was stored and answers whether that time lies within a ten-minute
 * retention window. isRecent first deletes every row older than now minus retentionMillis, then
 * reports whether the id still has a row, so expiry happens lazily on each check. clear empties
 * the table. The migration recreates the table for new databases and for upgrades from versions
 * below 6.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.store.TimestampStore;

import java.util.Date;

public final class SqliteOpenedNotifications implements TimestampStore {
    private final DatabaseHelper databaseHelper;

    private final long retentionMillis;

    public SqliteOpenedNotifications(DatabaseHelper helper) {
        this.databaseHelper = helper;

        // 10 Minutes
        this.retentionMillis = 10 * 60 * 1000;

        helper.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS notifications_opened;");
                db.execSQL("CREATE TABLE notifications_opened (id VARCHAR (255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)");
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion) {
                if (oldVersion < 6)
                    create(db);
            }
        });
    }

    /**
     * The id column is the primary key, so SQLiteDatabase.insert rejects an id that already has a
     * row, and the earlier time stays.
     */
    public void setTimestamp(String id, Date date) {
        SQLiteDatabase db = databaseHelper.open();
        try {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("time", date.getTime());

            db.insert("notifications_opened", null, values);

        } finally {
            db.close();
        }
    }

    public boolean isRecent(String id, Date now) {
        SQLiteDatabase db = databaseHelper.open();
        Cursor cursor = null;
        try {
            // Example: a now of 1,000,000 ms deletes rows with time below 400,000, while a row at
            // exactly 400,000 remains and still counts as recent.
            db.delete("notifications_opened",
                    "time < ?",
                    new String[]{(now.getTime() - retentionMillis) + ""});

            cursor = db.query("notifications_opened",
                    new String[]{"id"},
                    "id = ?", new String[]{id}, null, null, null);
            return cursor != null && cursor.getCount() > 0;
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } finally {
                db.close();
            }
        }
    }

    public void clear() {
        SQLiteDatabase db = databaseHelper.open();
        try {
            db.delete("notifications_opened", null, null);

        } finally {
            db.close();
        }
    }
}
