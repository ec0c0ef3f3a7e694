package com.calravik.retail.android.internal.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All stores share one connection per helper, opened lazily. Migrations run in the order they were
 * registered.
 */
public final class DatabaseHelper {
    private final String name;
    private final int version = 9;
    private final List<DatabaseMigration> migrations;
    private final Context context;
    private SQLiteDatabase database;
    private final Lock lock = new ReentrantLock();

    public DatabaseHelper(Context context, String name) {
        this.name = name;
        this.context = context;
        this.migrations = new ArrayList<>();
    }

    /**
     * Open the database. If the database connection is already used the function will use the
     * already open database.
     *
     * @return SQLiteDatabase
     */
    public SQLiteDatabase open() {
        // The lock keeps two threads from opening or migrating the database at the same time.
        lock.lock();
        try {
            // When the connection is already open, an extra reference is acquired instead. Each
            // caller's close() then releases only its own reference, so every open() must be
            // paired with exactly one close().
            if (database == null || !database.isOpen()) {
                database = context.openOrCreateDatabase(name, SQLiteDatabase.CREATE_IF_NECESSARY, null);
                int oldVersion = database.getVersion();
                // A stored version equal to or above 9 is left untouched, and no migration runs.
                if (oldVersion < version) {
                    try {
                        migrate(database, oldVersion);
                    } catch (RuntimeException e) {
                        // Closed, so the next open() opens anew and retries the migration.
                        database.close();
                        throw e;
                    }
                }
            }
            else {
                database.acquireReference();
            }
            return database;
        } finally {
            lock.unlock();
        }
    }

    public void addMigration(DatabaseMigration migration) {
        migrations.add(migration);
    }

    private void createAll(SQLiteDatabase db) {
        for (DatabaseMigration migration : migrations) {
            migration.create(db);
        }
    }

    private void upgradeAll(SQLiteDatabase db, int oldVersion) {
        for (DatabaseMigration migration : migrations) {
            migration.upgrade(db, oldVersion);
        }
    }

    /**
     * The version is set only after all migrations succeed. A failure leaves the old version, so
     * migration is retried on the next open.
     */
    private void migrate(SQLiteDatabase db, int oldVersion) {
        // First time database creation (version 0 == new database)
        if (oldVersion <= 0) createAll(db);
            // Database upgrade should be performed
        else upgradeAll(db, oldVersion);
        // Set the new database version.
        db.setVersion(version);
    }
}
