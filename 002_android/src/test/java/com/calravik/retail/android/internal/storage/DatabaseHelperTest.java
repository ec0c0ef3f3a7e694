/*
 * Checks that a migration which throws on the first open is run again on the next open.
 */
package com.calravik.retail.android.internal.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void aFailedMigrationIsRetriedOnTheNextOpen() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "_plot");
        AtomicInteger runs = new AtomicInteger();
        helper.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase db) {
                // The first run fails as a full disk would; the second creates the table.
                if (runs.incrementAndGet() == 1) {
                    throw new SQLiteException("database or disk is full");
                }
                db.execSQL("CREATE TABLE settings (key TEXT, value TEXT)");
            }
        });
        try {
            helper.open();
            fail();
        } catch (SQLiteException expected) {
        }

        SQLiteDatabase db = helper.open();
        // Two runs show the failed open left the migration pending; once it succeeds, the version
        // must read 9.
        assertEquals(2, runs.get());
        assertEquals(9, db.getVersion());
        db.close();
    }
}
