package com.calravik.retail.android.internal.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * One store's tables: created on a new database, upgraded from an older version. A store writes
 * either create and upgrade, or onCreate and onUpgrade, which create and upgrade hand on to.
 */
public interface DatabaseMigration {

    default void create(SQLiteDatabase db) {
        onCreate(db);
    }

    default void upgrade(SQLiteDatabase db, int oldVersion) {
        onUpgrade(db, oldVersion);
    }

    default void onCreate(SQLiteDatabase db) {
    }

    default void onUpgrade(SQLiteDatabase db, int oldVersion) {
    }
}
