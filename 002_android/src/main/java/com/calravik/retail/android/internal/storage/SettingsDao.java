/*
 * Keeps app, device and sync settings as string key-value rows in a SQLite "settings" table, with
 * typed getters and setters that convert longs, ints and booleans to and from text. Every read or
 * write goes through getSetting, putSetting or deleteSetting, and each of these opens and closes
 * its own database through dbHelper. Getters return absent when a key has no row, and the setters
 * that take a Maybe delete the key when given absent. The constructor registers a migration that,
 * on an upgrade from before version 5, recreates the table and copies values out of legacy
 * SharedPreferences, which are then cleared. Setting the opt-in value also passes it on to
 * statusListener.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.store.FlagStore;
import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;

public class SettingsDao implements SettingsStore {
    /**
     * Receives the new value on every setOptIn call, including the one made while legacy
     * preferences are migrated.
     */
    private final FlagStore statusListener;
    private final DatabaseHelper dbHelper;

    /**
     * context and legacySharedPreferencesName are captured only for the migration, which runs when
     * the helper upgrades the database rather than here.
     */
    public SettingsDao(DatabaseHelper dbHelper, FlagStore statusListener, final Context context, final String legacySharedPreferencesName) {
        this.dbHelper = dbHelper;
        this.statusListener = statusListener;

        dbHelper.addMigration(new DatabaseMigration() {
            @Override public final void create(SQLiteDatabase db) {
                // Dropping first makes create a full reset when upgrade calls it.
                String query = "DROP TABLE IF EXISTS %s;";
                db.execSQL(String.format(query, "settings"));

                String settings = "CREATE TABLE settings ( "
                    + "key TEXT PRIMARY KEY, "
                    + "value TEXT);";

                db.execSQL(settings);
            }

            @Override public final void upgrade(SQLiteDatabase db, int oldVersion) {
                // Databases at version 5 or later keep their settings; older ones get a fresh
                // table filled from the legacy preferences.
                if (oldVersion < 5) {
                    create(db);

                    migrateFromPreferences(context, legacySharedPreferencesName);
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void migrateFromPreferences(Context context, String sharedPreferencesName) {
        // MODE_MULTI_PROCESS is deprecated on Android, which is why the method carries the
        // deprecation suppression.
        SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesName, Context.MODE_MULTI_PROCESS);

        if (prefs.contains("PLOT_DEVICE_ID")) {
            setDeviceId(prefs.getString("PLOT_DEVICE_ID", null));
        }
        if (prefs.contains("PLOT_PUBLIC_KEY")) {
            setApiKey(prefs.getString("PLOT_PUBLIC_KEY", null));
        }
        if (prefs.contains("PLOT_NOTIFICATIONS_TIMESTAMP")) {
            setLastUpdate(prefs.getLong("PLOT_NOTIFICATIONS_TIMESTAMP", 0));
        }
        if (prefs.contains("PLOT_LOCATION_TIMESTAMP")) {
            setLastSync(prefs.getLong("PLOT_LOCATION_TIMESTAMP", 0));
        }
        if (prefs.contains("PLOT_LOCATION_SERVICES_ENABLED")) {
            setLocationEnabled(prefs.getBoolean("PLOT_LOCATION_SERVICES_ENABLED", false));
        }
        if (prefs.contains("PLOT_APP_NAME")) {
            setAppName(prefs.getString("PLOT_APP_NAME", null));
        }
        if (prefs.contains("PLOT_APP_VERSION")) {
            setAppVersion(prefs.getString("PLOT_APP_VERSION", null));
        }
        if (prefs.contains("PLOT_PLATFORM")) {
            setPlatform(prefs.getString("PLOT_PLATFORM", null));
        }
        if (prefs.contains("PLOT_PLATFORM_VERSION")) {
            setPlatformVersion(prefs.getString("PLOT_PLATFORM_VERSION", null));
        }
        if (prefs.contains("PLOT_HARDWARE_MANUFACTURER")) {
            setHardwareManufacturer(prefs.getString("PLOT_HARDWARE_MANUFACTURER", null));
        }
        if (prefs.contains("PLOT_HARDWARE_MODEL")) {
            setHardwareModel(prefs.getString("PLOT_HARDWARE_MODEL", null));
        }
        if (prefs.contains("PLOT_PLOT_VERSION")) {
            setPlotVersion(prefs.getString("PLOT_PLOT_VERSION", null));
        }
        if (prefs.contains("PLOT_COOLDOWN_PERIOD")) {
            setCooldownPeriod(prefs.getInt("PLOT_COOLDOWN_PERIOD", 0));
        }
        if (prefs.contains("PLOT_LAST_MATCH_TIMESTAMP")) {
            setLastMatchTime(prefs.getLong("PLOT_LAST_MATCH_TIMESTAMP", 0));
        }
        // Both values are read before the clear below wipes them; setOptIn runs only after the
        // commit, and it also notifies statusListener.
        boolean exists = prefs.contains("PLOT_SERVICE_ENABLED");
        boolean enabled = prefs.getBoolean("PLOT_SERVICE_ENABLED", false);

        // Clears every key in the preferences file, including any that were not copied above;
        // commit writes synchronously.
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();

        if (exists) {
            this.setOptIn(enabled);
        }
    }

    @Override public final Maybe<String> getAppName() {
        return getSetting("PLOT_APP_NAME");
    }

    /**
     * key is the table's primary key, so at most one row can match; the first row's value is
     * returned, or absent when there is none.
     */
    private Maybe<String> getSetting(String key) {
        SQLiteDatabase db = dbHelper.open();
        try {
            Cursor cursor = null;
            try {
                String[] select = new String[] { "value" };
                cursor = db.query("settings", select, "key = ?", new String[] { key }, null, null, null);

                if (cursor.moveToFirst()) {
                    return new Some<String>(cursor.getString(0));
                } else {
                    return Optionals.absent();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.close();
        }
    }

    @Override public final void setAppName(String appName) {
        putSetting("PLOT_APP_NAME", appName);
    }

    /**
     * replace inserts a row or overwrites the one with the same key, so repeated puts keep a
     * single row per key.
     */
    private void putSetting(String key, String value) {
        SQLiteDatabase db = dbHelper.open();
        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);

            db.replace("settings", null, values);
        } finally {
            db.close();
        }
    }

    @Override public final Maybe<String> getAppVersion() {
        return getSetting("PLOT_APP_VERSION");
    }

    @Override public final void setAppVersion(String appVersion) {
        putSetting("PLOT_APP_VERSION", appVersion);
    }

    @Override public final Maybe<String> getDeviceId() {
        return getSetting("PLOT_DEVICE_ID");
    }

    @Override public final void setDeviceId(String deviceId) {
        putSetting("PLOT_DEVICE_ID", deviceId);
    }

    @Override public final Maybe<String> getHardwareManufacturer() {
        return getSetting("PLOT_HARDWARE_MANUFACTURER");
    }

    @Override public final void setHardwareManufacturer(String manufacturer) {
        putSetting("PLOT_HARDWARE_MANUFACTURER", manufacturer);
    }

    @Override public final Maybe<String> getHardwareModel() {
        return getSetting("PLOT_HARDWARE_MODEL");
    }

    @Override public final void setHardwareModel(String model) {
        putSetting("PLOT_HARDWARE_MODEL", model);
    }

    @Override public final Maybe<String> getPlatform() {
        return getSetting("PLOT_PLATFORM");
    }

    @Override public final void setPlatform(String platform) {
        putSetting("PLOT_PLATFORM", platform);
    }

    @Override public final Maybe<String> getPlatformVersion() {
        return getSetting("PLOT_PLATFORM_VERSION");
    }

    @Override public final void setPlatformVersion(String platformVersion) {
        putSetting("PLOT_PLATFORM_VERSION", platformVersion);
    }

    @Override public final Maybe<String> getApiKey() {
        return getSetting("PLOT_PUBLIC_KEY");
    }

    @Override public final void setApiKey(String apiKey) {
        putSetting("PLOT_PUBLIC_KEY", apiKey);
    }

    @Override public final Maybe<Long> getLastSync() {
        return getLongSetting("PLOT_LOCATION_TIMESTAMP");
    }

    /**
     * Values written by putLong always parse; any other stored text makes Long.parseLong throw
     * NumberFormatException.
     */
    private Maybe<Long> getLongSetting(String key) {
        Maybe<String> value = getSetting(key);
        if (value.isAbsent()) {
            return Optionals.absent();
        } else {
            return new Some<Long>(Long.parseLong(value.get()));
        }
    }

    @Override public final void setLastSync(long timestamp) {
        putLong("PLOT_LOCATION_TIMESTAMP", timestamp);
    }
    
    private void putLong(String key, long value) {
        // Stored as decimal text, for example 1500 becomes "1500", which getLongSetting parses
        // back.
        putSetting(key, "" + value);
    }

    @Override public final Maybe<Long> getLastUpdate() {
        return getLongSetting("PLOT_NOTIFICATIONS_TIMESTAMP");
    }

    @Override public final void setLastUpdate(long timestamp) {
        putLong("PLOT_NOTIFICATIONS_TIMESTAMP", timestamp);
    }

    @Override public final Maybe<Boolean> getLocationEnabled() {
        return getBooleanSetting("PLOT_LOCATION_SERVICES_ENABLED");
    }

    /**
     * Only the exact text "true" reads as true; any other stored value, including "TRUE", reads as
     * false.
     */
    private Maybe<Boolean> getBooleanSetting(String key) {
        Maybe<String> value = getSetting(key);
        if (value.isAbsent()) {
            return Optionals.absent();
        } else {
            return new Some<Boolean>("true".equals(value.get()));
        }
    }

    @Override public final void setLocationEnabled(boolean locationEnabled) {
        putBoolean("PLOT_LOCATION_SERVICES_ENABLED", locationEnabled);
    }

    private void putBoolean(String key, boolean value) {
        putSetting(key, value ? "true" : "false");
    }

    @Override public final Maybe<Boolean> getOptIn() {
        return getBooleanSetting("PLOT_SERVICE_ENABLED");
    }

    /**
     * The setting is written before statusListener is told, so a listener that calls getOptIn sees
     * the new value.
     */
    @Override public final void setOptIn(boolean optIn) {
        putBoolean("PLOT_SERVICE_ENABLED", optIn);
        statusListener.setFlag(optIn);
    }

    @Override public final Maybe<String> getPlotVersion() {
        return getSetting("PLOT_PLOT_VERSION");
    }

    @Override public final void setPlotVersion(String plotVersion) {
        putSetting("PLOT_PLOT_VERSION", plotVersion);
    }

    @Override public final Maybe<Integer> getCooldownPeriod() {
        return getIntSetting("PLOT_COOLDOWN_PERIOD");
    }

    private Maybe<Integer> getCooldownPeriodOverride() {
        return getIntSetting("PLOT_COOLDOWN_PERIOD_OVERRIDE");
    }

    // The override value takes precedence over the stored cooldown period.
    @Override public final Maybe<Integer> getEffectiveCooldownPeriod() {
        Maybe<Integer> override = getCooldownPeriodOverride();
        // Once setCooldownPeriodOverride deletes the override, this falls back to the stored value.
        if (override.equals(Optionals.<Integer>absent())) {
            return getCooldownPeriod();
        } else {
            return override;
        }
    }

    /**
     * Parses decimal text the same way getLongSetting does; it returns absent only when the key
     * has no row.
     */
    private Maybe<Integer> getIntSetting(String key) {
        Maybe<String> value = getSetting(key);
        if (value.isAbsent()) {
            return Optionals.absent();
        } else {
            return new Some<Integer>(Integer.parseInt(value.get()));
        }
    }

    @Override public final void setCooldownPeriod(int cooldownPeriod) {
        putInt("PLOT_COOLDOWN_PERIOD", cooldownPeriod);
    }

    /**
     * Absent deletes the override key rather than storing a placeholder, so
     * getEffectiveCooldownPeriod falls back to the base value.
     */
    @Override public final void setCooldownPeriodOverride(Maybe<Integer> cooldownPeriod) {
        if (cooldownPeriod.isAbsent()) {
            deleteSetting("PLOT_COOLDOWN_PERIOD_OVERRIDE");
        } else {
            putInt("PLOT_COOLDOWN_PERIOD_OVERRIDE", cooldownPeriod.get());
        }
    }
    
    private void putInt(String key, int value) {
        putSetting(key, "" + value);
    }

    @Override public final Maybe<Long> getLastMatchTime() {
        return getLongSetting("PLOT_LAST_MATCH_TIMESTAMP");
    }

    @Override public final void setLastMatchTime(long timestamp) {
        putLong("PLOT_LAST_MATCH_TIMESTAMP", timestamp);
    }

    /**
     * Written by putLong as decimal text, so it parses back to the same value.
     */
    @Override public final Maybe<Long> getBeaconNotificationVersion() {
        return getLongSetting("PLOT_BEACON_NOTIFICATION_VERSION");
    }

    /**
     * Absent deletes the key, after which getBeaconNotificationVersion returns absent.
     */
    @Override public final void setBeaconNotificationVersion(Maybe<Long> version) {
        if (version.isAbsent()) {
            deleteSetting("PLOT_BEACON_NOTIFICATION_VERSION");
        } else {
            putLong("PLOT_BEACON_NOTIFICATION_VERSION", version.get());
        }
    }

    @Override public final Maybe<String> getBeaconUuid() {
        return getSetting("PLOT_BEACON_UUID");
    }

    /**
     * Absent deletes the key, after which getBeaconUuid returns absent.
     */
    @Override public final void setBeaconUuid(Maybe<String> uuid) {
        if (uuid.isAbsent()) {
            deleteSetting("PLOT_BEACON_UUID");
        } else {
            putSetting("PLOT_BEACON_UUID", uuid.get());
        }
    }

    /**
     * Deleting the row rather than writing zero makes getLastUpdate return absent afterwards.
     */
    @Override public final void clearLastUpdate() {
        deleteSetting("PLOT_NOTIFICATIONS_TIMESTAMP");
    }

    /**
     * Deleting a key that has no row leaves the table unchanged.
     */
    private void deleteSetting(String key) {
        SQLiteDatabase db = dbHelper.open();
        try {
            db.delete("settings", "key = ?", new String[] { key });
        } finally {
            db.close();
        }
    }

    @Override public final void clearLastSync() {
        deleteSetting("PLOT_LOCATION_TIMESTAMP");
    }

    @Override public final void clearLastMatchTime() {
        deleteSetting("PLOT_LAST_MATCH_TIMESTAMP");
    }

    @Override public final void clearDeviceId() {
        deleteSetting("PLOT_DEVICE_ID");
    }
}
