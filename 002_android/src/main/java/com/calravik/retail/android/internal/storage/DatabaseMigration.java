package com.calravik.retail.android.internal.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * One store's tables: created on a new database, upgraded from an older version.
 */
public interface DatabaseMigration {

    default void create(SQLiteDatabase db) {
    }

    default void upgrade(SQLiteDatabase db, int oldVersion) {
    }
}
