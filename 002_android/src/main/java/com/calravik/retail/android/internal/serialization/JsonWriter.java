/*
 * Serializes device-side data into JSON strings for upload. One toJson overload writes deviceId,
 * location, events, an optional beaconNotificationVersion and capabilities; the other writes only
 * deviceId and events. Both build events through eventsToJson, eventToJson and extraToJson and
 * rethrow JSONException as SerializationException.
 */
package com.calravik.retail.android.internal.serialization;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.response.EventRecord;
import com.calravik.retail.android.internal.model.response.EventRecordsContainer;
import com.calravik.retail.android.internal.response.ResponseData;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to transform objects to json.
 */
public final class JsonWriter {

    /**
     * Converts data from device to json.
     *
     * @param data The data converted to a json string.
     * @return String representation of json.
     */
    public static String toJson(ResponseData data) {
        JSONObject obj = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null device id leaves
            // "deviceId" out instead of writing null.
            obj.put("deviceId", data.getDeviceId());
            obj.put("location", locationToJson(data.getLocation()));
            obj.put("events", eventsToJson(data.getEvents()));
            // The key is omitted entirely when the version is absent, so the receiver never sees a
            // null version.
            if (!data.getBeaconNotificationVersion().isAbsent()) {
                obj.put("beaconNotificationVersion", data.getBeaconNotificationVersion().get());
            }
            // The capabilities collection becomes an array in its iteration order.
            obj.put("capabilities", new JSONArray(data.getCapabilities()));
        } catch (JSONException e) {
            throw new SerializationException(e);
        }
        return obj.toString();
    }

    /**
     * Converts an EventRecordsContainer and a device token to json.
     *
     * @param recordsContainer The event container to be converted.
     *
     * @return String representation of json.
     */
    public static String toJson(EventRecordsContainer recordsContainer) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("deviceId", recordsContainer.getDeviceId());
            obj.put("events", eventsToJson(recordsContainer.getEvents()));
        } catch (JSONException e) {
            throw new SerializationException(e);
        }
        return obj.toString();
    }

    /**
     * The location must be non-null; a null GeoLocation throws NullPointerException here.
     */
    private static JSONObject locationToJson(GeoLocation location) throws JSONException {
        JSONObject locJson = new JSONObject();
        locJson.put("latitude", location.getLatitude());
        locJson.put("longitude", location.getLongitude());

        return locJson;
    }

    /**
     * An empty collection yields an empty array, so "events" is present even with nothing to send.
     */
    private static JSONArray eventsToJson(Collection<EventRecord> events) throws JSONException {
        JSONArray eventsJson = new JSONArray();
        for (EventRecord event : events) {
            eventsJson.put(eventToJson(event));
        }

        return eventsJson;
    }

    /**
     * "extra" is written even when the map is empty, as {}.
     */
    private static JSONObject eventToJson(EventRecord event) throws JSONException {
        JSONObject eventJson = new JSONObject();
        eventJson.put("localId", event.getLocalId());
        eventJson.put("eventType", event.getEventType());
        eventJson.put("secondsAgo", event.getSecondsAgo());
        eventJson.put("extra", extraToJson(event.getExtras()));
        return eventJson;
    }

    /**
     * Entries are copied one by one; as with put elsewhere, a null value drops its key.
     */
    private static JSONObject extraToJson(Map<String, String> extras) throws JSONException {
        JSONObject extraJson = new JSONObject();
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            extraJson.put(extra.getKey(), extra.getValue());
        }
        return extraJson;
    }
}
