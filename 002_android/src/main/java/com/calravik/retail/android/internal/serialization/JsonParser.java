/*
 * Turns JSON text and objects from the server into model types. parseStatus and parseResponse read
 * the shared envelope of a required "success" flag plus optional "errorMessage" and "errorCode",
 * and parseResponse passes any "result" object to a supplied Parser. notificationParser builds
 * StatusData by running parseList over the "notifications" array with geofenceParser and over an
 * optional "beacons" array with beaconParser. Those two share parseTimespan, parseCooldownGroup
 * and parseDate, and geofences also use parseLocation. Keys read with get* are required, so one
 * missing key fails the whole parse; the public string methods and parseDate turn checked
 * exceptions into SerializationException.
 */
package com.calravik.retail.android.internal.serialization;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.CooldownGroup;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.state.StateEntry;
import com.calravik.retail.android.internal.state.StatusData;
import com.calravik.retail.android.internal.state.TypedStateEntry;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Maybes;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse json in to objects.
 *
 */
public final class JsonParser {
    /**
     * Implementations convert one JSONObject and may throw JSONException, which parseResponse
     * wraps and parseList passes on to its caller.
     */
    public interface Parser<T>  {
        T parse(JSONObject json) throws JSONException;
    }

    /**
     * Reads only the envelope and ignores any "result"; a missing or non-boolean "success" ends in
     * SerializationException.
     */
    public static StateEntry parseStatus(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            boolean successful = obj.getBoolean("success");
            // The null default means a missing key reaches Maybes.of as null rather than as an
            // empty string.
            Maybe<String> errorMessage = Maybes.of(obj.optString("errorMessage", null));
            Maybe<String> errorCode = Maybes.of(obj.optString("errorCode", null));
            return new StateEntry(successful, errorMessage, errorCode);
        } catch (JSONException e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Only "notifications" is required here; each element must be an object that geofenceParser
     * accepts, or the whole StatusData fails.
     */
    public static final Parser<StatusData> notificationParser = new Parser<StatusData>() {
        private StatusData parseNotification(JSONObject json) throws JSONException {
            List<Geofence> notifications = parseList(json.getJSONArray("notifications"), geofenceParser);
            // The isNull check matters because getInt on a JSON null throws, so an explicit null
            // is treated like a missing key.
            Maybe<Integer> cooldownOverride = json.has("cooldownOverride") && !json.isNull("cooldownOverride")
                    ? new Some<>(json.getInt("cooldownOverride"))
                    : Optionals.<Integer>absent();
            // Only presence is checked here: a present "beacons" must be an array. An empty array
            // gives Some of an empty list, which differs from the absent value produced when the
            // key is missing.
            Maybe<List<Beacon>> beacons = json.has("beacons")
                    ? new Some<>(parseList(json.getJSONArray("beacons"), beaconParser))
                    : Optionals.<List<Beacon>>absent();
            Maybe<Long> beaconNotificationVersion = json.has("beaconNotificationVersion") && !json.isNull("beaconNotificationVersion")
                    ? new Some<>(json.getLong("beaconNotificationVersion"))
                    : Optionals.<Long>absent();
            Maybe<String> beaconUuid = json.has("beaconUuid") && !json.isNull("beaconUuid")
                    ? new Some<>(json.getString("beaconUuid"))
                    : Optionals.<String>absent();

            return new StatusData(notifications, cooldownOverride, beacons, beaconNotificationVersion, beaconUuid);
        }

        @Override
        public StatusData parse(JSONObject json) throws JSONException {
            return parseNotification(json);
        }
    };

    /**
     * U extends T lets a parser for a subtype fill an entry typed by its supertype; "success" is
     * required as in parseStatus.
     */
    public static <T, U extends T> TypedStateEntry<T> parseResponse(String json, Parser<U> resultParser) {
        try {
            JSONObject obj = new JSONObject(json);
            boolean successful = obj.getBoolean("success");
            Maybe<String> errorMessage = Maybes.of(obj.optString("errorMessage", null));
            Maybe<String> errorCode = Maybes.of(obj.optString("errorCode", null));
            // A "result" key that holds JSON null still passes has, so getJSONObject throws and
            // the call ends in SerializationException.
            Maybe<T> result = obj.has("result")
                    ? new Some<T>(resultParser.parse(obj.getJSONObject("result")))
                    : Optionals.<T>absent();
            return new TypedStateEntry<T>(successful, result, errorMessage, errorCode);
        } catch (JSONException e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Keeps array order; an empty array gives an empty list, and the first element that is not an
     * object or fails its parser aborts the list.
     */
    private static <T, U extends T> List<T> parseList(JSONArray array, Parser<U> parser) throws JSONException {
        List<T> results = new ArrayList<T>();
        for (int i = 0; i < array.length(); i ++) {
            results.add(parser.parse(array.getJSONObject(i)));
        }
        return results;
    }

    public static final Parser<Geofence> geofenceParser = new Parser<Geofence>() {
        private Geofence parseGeofence(JSONObject json) throws JSONException {
            String id = json.getString("id");
            GeoLocation location = parseLocation(json.getJSONObject("location"));
            String message = json.getString("message");
            String data = json.getString("data");
            int matchRange = json.getInt("matchRange");
            // Only "exit" sets onExit, and only "dwelling" reads dwellingMinutes, which is then
            // required. Any other trigger, for example "enter", gives onExit false and 0 minutes;
            // "dwelling" with dwellingMinutes 10 gives onExit false and 10.
            boolean onExit = "exit".equals(json.getString("trigger"));
            int dwellingMinutes = "dwelling".equals(json.getString("trigger"))
                    ? json.getInt("dwellingMinutes")
                    : 0;
            List<Timespan> timespans = new ArrayList<>();
            // optJSONArray returns null when the key is missing or not an array, so both cases
            // leave the list empty instead of failing.
            JSONArray jspans = json.optJSONArray("timespans");
            if (jspans != null) {
                for (int j = 0; j < jspans.length(); j ++)
                    timespans.add(parseTimespan(jspans.getJSONObject(j)));
            }
            List<CooldownGroup> cooldownGroups = new ArrayList<>();
            JSONArray jgroups = json.optJSONArray("cooldownGroups");
            if (jgroups != null) {
                for (int j = 0; j < jgroups.length(); j ++)
                    cooldownGroups.add(parseCooldownGroup(jgroups.getJSONObject(j)));
            }
            return new Geofence(id, location, message, timespans, data, matchRange, onExit, dwellingMinutes, cooldownGroups);
        }

        @Override
        public Geofence parse(JSONObject json) throws JSONException {
            return parseGeofence(json);
        }
    };

    public static final Parser<Beacon> beaconParser = new Parser<Beacon>() {
        private Beacon parseBeacon(JSONObject json) throws JSONException {
            String id = json.getString("id");
            int majorId = json.getInt("majorId");
            Maybe<Integer> minorId;
            // Any JSONException from getInt, whether the key is missing, null or not a number,
            // makes minorId absent rather than failing the beacon.
            try {
                minorId = new Some<Integer>(json.getInt("minorId"));
            } catch (JSONException e) {
                minorId = Optionals.absent();
            }
            String message = json.getString("message");
            String data = json.getString("data");
            int matchRange = json.getInt("matchRange");
            boolean onExit = "exit".equals(json.getString("trigger"));
            int dwellingMinutes = "dwelling".equals(json.getString("trigger"))
                    ? json.getInt("dwellingMinutes")
                    : 0;
            List<Timespan> timespans = new ArrayList<>();
            JSONArray jspans = json.optJSONArray("timespans");
            if (jspans != null) {
                for (int j = 0; j < jspans.length(); j ++)
                    timespans.add(parseTimespan(jspans.getJSONObject(j)));
            }

            // For each beacon, add a synthetic cooldown group to limit triggering of each beacon to once every 5 years.
            List<CooldownGroup> cooldownGroups = new ArrayList<>();
            // 5 * 365 * 24 * 3600 is 157,680,000 seconds, well inside int range; for id "b1" the
            // group is named "beacon_b1" and sits before any server-supplied groups.
            cooldownGroups.add(new CooldownGroup("beacon_" + id, 5 * 365 * 24 * 3600));

            JSONArray jgroups = json.optJSONArray("cooldownGroups");
            if (jgroups != null) {
                for (int j = 0; j < jgroups.length(); j ++)
                    cooldownGroups.add(parseCooldownGroup(jgroups.getJSONObject(j)));
            }
            return new Beacon(id, majorId, minorId, message, timespans, data, matchRange, onExit, dwellingMinutes, cooldownGroups);
        }

        @Override
        public Beacon parse(JSONObject json) throws JSONException {
            return parseBeacon(json);
        }
    };

    /**
     * Each bound is optional, and a missing bound becomes null before Maybes.of. A bound that is
     * present but unparseable throws SerializationException from parseDate rather than
     * JSONException.
     */
    private static Timespan parseTimespan(JSONObject json) {
        String start = json.optString("start", null);
        Date startDate = start != null ? parseDate(start) : null;
        String end = json.optString("end", null);
        Date endDate = end != null ? parseDate(end) : null;
        return new Timespan(Maybes.of(startDate), Maybes.of(endDate));
    }

    /**
     * Both "group" and "seconds" are required; a missing one fails the enclosing geofence or
     * beacon.
     */
    private static CooldownGroup parseCooldownGroup(JSONObject json) throws JSONException {
        String name = json.getString("group");
        int seconds = json.getInt("seconds");
        return new CooldownGroup(name, seconds);
    }

    /**
     * A new formatter per call keeps SimpleDateFormat instances, which hold parse state, out of
     * shared use. Text ending in "Z" is read as UTC with a literal Z; other text must carry a
     * numeric offset such as +0200 for the Z pattern.
     */
    private static Date parseDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        if (date.endsWith("Z")) {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return format.parse(date);
        } catch (ParseException e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Parses a location from a JSONObject.
     *
     * @param json The location to parse.
     *
     * @return GeoLocation object.
     *
     * @throws JSONException If parsing failed.
     */
    private static GeoLocation parseLocation(JSONObject json) throws JSONException {
        double latitude = json.getDouble("latitude");
        double longitude = json.getDouble("longitude");

        return new GeoLocation(latitude, longitude);
    }
}
