/*
 * Stores events in an SQLite "events" table as id, type, a formatted date string and extras
 * encoded as JSON text, for the EventStore interface. saveEvent writes rows, getEvents rebuilds
 * Event objects from them, deleteEvents removes by id, keepNewest trims one type to its newest
 * rows and clear empties the table. The migration only acts on a new database; its upgrade step
 * does nothing, so an existing events table is kept as it is. Date text is written and read with
 * the same pattern in the device's default time zone.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.store.EventStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventDatabase implements EventStore {
    private final DatabaseHelper dbHelper;

    public EventDatabase(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.dbHelper.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase db) {
                db.execSQL(String.format(Locale.ROOT, "DROP TABLE IF EXISTS %s;", "events"));
                db.execSQL("CREATE TABLE " + "events" + " ( "
                        + Columns.ID + " TEXT,  "
                        + Columns.TYPE + " TEXT, "
                        + Columns.DATE + " TEXT, "
                        + Columns.EXTRA + " TEXT )"
                );
                // The unique index rejects a second row with the same id; SQLiteDatabase.insert
                // reports such a conflict by returning -1 rather than throwing.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS events_remote_id_idx ON events(id)");
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion) {
            }
        });
    }

    private interface Columns {
        String ID = "id";
        String TYPE = "type";
        String DATE = "date";
        String EXTRA = "extra";
    }

    private static final String TABLE_NAME = "events";

    /**
     * The order fixes cursor indices 0 to 3 read in getEvents.
     */
    private static final String[] PROJ_ALL = new String[] {
            Columns.ID,
            Columns.TYPE,
            Columns.DATE,
            Columns.EXTRA
    };

    @Override
    public void deleteEvents(Collection<com.calravik.retail.android.internal.model.Event> events) {
        SQLiteDatabase db = dbHelper.open();
        try {
            String[] idArray = new String[events.size()];
            int index = 0;
            for (com.calravik.retail.android.internal.model.Event event : events) {
                idArray[index++] = event.getId();
            }
            String query = Columns.ID + " IN (" + buildPlaceholders(idArray.length) + ")";
            db.delete(TABLE_NAME, query, idArray);
        } finally {
            db.close();
        }
    }

    @Override
    public void clear() {
        SQLiteDatabase db = dbHelper.open();
        try {
            // A where clause of "1" matches every row and makes delete return the number removed.
            db.delete(TABLE_NAME, "1", null);
        } finally {
            db.close();
        }
    }

    @Override
    public Set<com.calravik.retail.android.internal.model.Event> getEvents() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SQLiteDatabase db = dbHelper.open();
        Cursor c = db.query(TABLE_NAME, PROJ_ALL, null, null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return Collections.emptySet();
            }
            else {
                Set<com.calravik.retail.android.internal.model.Event> events = new HashSet<com.calravik.retail.android.internal.model.Event>();
                while (!c.isAfterLast()) {
                    // A NULL extra, which saveEvent writes for an empty map, comes back as an
                    // empty mutable map.
                    Map<String, String> extra = c.isNull(3) ? new HashMap<String, String>() : decodeExtra(c.getString(3));
                    events.add(new com.calravik.retail.android.internal.model.Event(
                            c.getString(0),
                            c.getString(1),
                            dateFormat.parse(c.getString(2)),
                            extra
                    ));
                    c.moveToNext();
                }
                return events;
            }
        } catch (JSONException e) {
            throw new RuntimeException("Marshalling error", e);
        } catch (ParseException e) {
            throw new RuntimeException("Unable to parse date", e);
        } finally {
            // The nested finally closes the database even if closing the cursor throws.
            try {
                c.close();
            } finally {
                db.close();
            }
        }
    }

    /**
     * Length 0 gives an empty string and 3 gives "?, ?, ?".
     */
    private static String buildPlaceholders(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0) builder.append(", ");
            builder.append('?');
        }
        return builder.toString();
    }

    @Override
    public void saveEventSimple(String id, String type, Date date) {
        // Delegates with an empty map, so the row's extra column is NULL.
        saveEvent(id, type, date, Collections.<String, String>emptyMap());
    }

    @Override
    public void saveEvent(String id, String type, Date date, Map<String, String> extra) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SQLiteDatabase db = dbHelper.open();
        try {
            ContentValues values = new ContentValues();
            values.put(Columns.ID, id);
            values.put(Columns.TYPE, type);
            // Zero-padded fields make the text sort chronologically within one time zone, which
            // keepNewest relies on.
            values.put(Columns.DATE, dateFormat.format(date));
            // Empty extras are stored as NULL rather than "{}".
            if (extra.isEmpty()) {
                values.putNull(Columns.EXTRA);
            }
            else {
                try {
                    values.put(Columns.EXTRA, encodeExtra(extra));
                } catch (JSONException e) {
                    throw new RuntimeException("Marshalling error", e);
                }
            }
            db.insert(TABLE_NAME, null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Deletes rows of type name whose id is not among the value newest by date, leaving rows of
     * other types untouched. With five "visit" events and value 3, the two oldest visits are
     * removed.
     */
    @Override
    public void keepNewest(String name, int value) {
        SQLiteDatabase db = dbHelper.open();
        try {
            db.delete(
                    TABLE_NAME,
                    Columns.ID + " NOT IN(SELECT " + Columns.ID + " FROM " + TABLE_NAME + " WHERE " + Columns.TYPE + " = ? ORDER BY " + Columns.DATE + " DESC LIMIT ?) AND " + Columns.TYPE + " = ?",
                    new String[]{name, Integer.toString(value), name});
        } finally {
            db.close();
        }
    }

    /**
     * Each entry becomes a string member of one JSON object.
     */
    private static String encodeExtra(Map<String, String> extra) throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, String> entry : extra.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result.toString();
    }

    /**
     * getString returns text for each member, and keys() yields raw objects, hence the cast.
     */
    private static Map<String, String> decodeExtra(String extra) throws JSONException {
        Map<String, String> result = new HashMap<>();
        JSONObject json = new JSONObject(extra);
        Iterator<?> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            result.put(key, json.getString(key));
        }
        return result;
    }
}
