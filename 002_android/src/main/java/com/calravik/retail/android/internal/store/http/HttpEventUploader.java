/*
 * Uploads recorded events to the server as JSON PUT requests through an SdkInfo client, either
 * alone or together with a request for notifications and beacon data. Both paths turn the event
 * set into EventRecords timed from one clock reading, wrap them with the installation id, and
 * attach the API token as Basic credentials. Each error reply or transport failure is sent to a
 * single failure callback by throwing inside a try and catching every Exception. Without a token
 * no request is made, and the events are reported as stored.
 */
package com.calravik.retail.android.internal.store.http;

import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.response.EventRecord;
import com.calravik.retail.android.internal.response.ResponseData;
import com.calravik.retail.android.internal.model.response.EventRecordsContainer;
import com.calravik.retail.android.internal.state.StateEntry;
import com.calravik.retail.android.internal.state.StatusData;
import com.calravik.retail.android.internal.state.TypedStateEntry;
import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.EventUploader;
import com.calravik.retail.android.internal.store.InstallationIdProvider;
import com.calravik.retail.android.internal.serialization.JsonParser;
import com.calravik.retail.android.internal.serialization.JsonWriter;
import com.calravik.retail.android.internal.serialization.SerializationException;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HttpEventUploader implements EventUploader {
    private final String baseUrl;
    private final Map<String, String> headers;
    private final InstallationIdProvider installationIdProvider;
    private final SdkInfo httpClient;
    private final Clock clock;

    public HttpEventUploader(SdkInfo httpClient, Clock clock, InstallationIdProvider installationIdProvider, String baseUrl) {
        this.httpClient = httpClient;
        this.clock = clock;
        this.installationIdProvider = installationIdProvider;
        this.baseUrl = baseUrl;
        // An immutable empty map shared by every request, so no extra headers are sent.
        this.headers = Collections.emptyMap();
    }

    private static HttpRequest.Credentials createCredentials(String token) {
        // The token goes in the password slot with an empty username, so the Authorization value
        // is Basic plus the Base64 of a colon and the token.
        return new HttpRequest.Credentials("", token);
    }

    @Override public void storeEvents(final Set<Event> events,
            final EventUploader.ResultCallback callback, final Maybe<String> token) {
        // No token means no request: the callback gets the same event set back as stored,
        // synchronously.
        if (token.isAbsent()) {
            callback.onSuccess(events);
            return;
        }

        try {
            // A baseUrl that does not form a valid URI goes straight to onFailure before anything
            // is sent.
            final URI externalUri = new URI(baseUrl + "/storeEvents");

            List<EventRecord> jsonRecords = convertEvents(events);
            EventRecordsContainer req = new EventRecordsContainer(installationIdProvider.getInstallationId(), jsonRecords);
            String body = JsonWriter.toJson(req);
            HttpRequest request = new HttpRequest(externalUri, HttpRequest.HttpMethod.PUT, new Some<>(createCredentials(token.get())), headers, new Some<>(body));

            httpClient.execute(request, new ResponseCallback() {
                @Override public void onResponse(HttpResponse response) {
                    try {
                        StateEntry status = JsonParser.parseStatus(response.getBody());
                        // A reply that parses but is not successful is a failure carrying its error
                        // message and code.
                        if (status.isSuccessful()) {
                            callback.onSuccess(events);
                        } else {
                            throw new RequestException(status.getErrorMessage(), status.getErrorCode());
                        }
                    } catch (Exception e) {
                        // Catches both the thrown RequestException and any parse failure of the
                        // body, so a malformed body and an unsuccessful status both end in
                        // onFailure.
                        callback.onFailure(e);
                    }
                }

                @Override public void onError(Maybe<HttpResponse> response, Maybe<Exception> error) {
                    try {
                        // An HTTP error reply is read for the server's status; if that body does
                        // not parse, the parse exception itself reaches onFailure. Without a
                        // response, the transport exception is rethrown unchanged.
                        if (!response.isAbsent()) {
                            StateEntry status = JsonParser.parseStatus(response.get().getBody());
                            throw new RequestException(status.getErrorMessage(), status.getErrorCode());
                        } else {
                            throw error.get();
                        }
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                }
            });
        } catch(URISyntaxException e) {
            callback.onFailure(e);
        }
    }

    @Override public void storeEventsAndLoadNotifications(final Set<Event> events, GeoLocation location, Maybe<Long> beaconNotificationVersion,
            final EventUploader.UploadCallback callback, final Maybe<String> token, final boolean loadBeacons) {
        // A request cannot be made without an API token, so succeed immediately.
        if (token.isAbsent()) {
            callback.onSuccess(events, new ArrayList<>(), Optionals.absent(), Optionals.absent(), Optionals.absent(), Optionals.absent(), token);
            return;
        }

        try {
            final URI externalUri = new URI(baseUrl + "/storeEventsAndLoadNotifications");
            List<EventRecord> jsonRecords = convertEvents(events);

            List<String> capabilities;
            if (loadBeacons) {
                // Copies the shared list before adding "beacon" so ResponseData.CAPABILITIES is not
                // changed.
                capabilities = new ArrayList<String>(ResponseData.CAPABILITIES);
                capabilities.add("beacon");
            } else {
                capabilities = ResponseData.CAPABILITIES;
            }

            // Unlike storeEvents, the body also carries the location, the given beacon
            // notification version and the capability list.
            ResponseData req = new ResponseData(installationIdProvider.getInstallationId(), jsonRecords, location, beaconNotificationVersion, capabilities);
            String body = JsonWriter.toJson(req);
            HttpRequest request = new HttpRequest(externalUri, HttpRequest.HttpMethod.PUT, new Some<>(createCredentials(token.get())), headers, new Some<>(body));

            httpClient.execute(request, new ResponseCallback() {
                @Override public void onResponse(HttpResponse response) {
                    try {
                        // notificationParser reads the StatusData result. An unsuccessful reply
                        // becomes a RequestException built from the server's message and code.
                        TypedStateEntry<StatusData> reply = JsonParser.parseResponse(response.getBody(), JsonParser.notificationParser);
                        if(reply.isSuccessful()) {
                            // getResult() is assumed present whenever the reply is successful.
                            StatusData result = reply.getResult().get();
                            // Passes the token back with the results, alongside the events that
                            // were sent.
                            callback.onSuccess(events, result.getNotifications(), result.getCooldownOverride(), result.getBeacons(), result.getBeaconNotificationVersion(), result.getBeaconUuid(), token);
                        } else {
                            throw new RequestException(reply.getErrorMessage(), reply.getErrorCode());
                        }
                    } catch (Exception e) {
                        // Failures of this upload go to onLoadFailure, not onFailure.
                        callback.onLoadFailure(e);
                    }
                }

                @Override public void onError(Maybe<HttpResponse> response, Maybe<Exception> error) {
                    try {
                        if (!response.isAbsent()) {
                            String bodyString = response.get().getBody();

                            // A non-JSON error body, such as an HTML page from a 502, becomes a
                            // RequestException whose message is the raw body and whose code is the
                            // status, giving text like body<502>.
                            try {
                                StateEntry status = JsonParser.parseStatus(bodyString);
                                throw new RequestException(status.getErrorMessage(), status.getErrorCode());
                            } catch (SerializationException e) {
                                throw new RequestException(new Some<>(bodyString), new Some<>(Integer.toString(response.get().getStatusCode())));
                            }
                        } else {
                            // With no response, the exception from the Result is rethrown as it
                            // is.
                            throw error.get();
                        }
                    } catch (Exception e) {
                        callback.onLoadFailure(e);
                    }
                }
            });
        } catch(URISyntaxException e) {
            callback.onLoadFailure(e);
        }
    }

    /**
     * Converts all of the events given to the JSON format
     * which will be sent to the server.
     *
     * @param events The events.
     */
    private List<EventRecord> convertEvents(Set<Event> events) {
        // Presized to the event count; the list order follows the set's iteration order.
        List<EventRecord> jsonRecords = new ArrayList<EventRecord>(events.size());

        // The time is sent as offset to the current date
        long curTime = clock.now().getTime();

        // curTime is read once before the loop, so every record in one upload is measured from the
        // same instant.
        for(Event e : events) {
            // Offset in seconds
            int timeDiff = (int) ((curTime - e.getTime().getTime()) / 1000);
            // Example: a clock at 1,000,000 ms and an event at 940,000 ms give 60,000 / 1000 = 60.
            // The division truncates, and an event stamped after the clock reading gives a
            // negative offset.
            jsonRecords.add(new EventRecord(e.getId(), e.getType(), timeDiff, e.getExtra()));
        }
        return jsonRecords;
    }
}
