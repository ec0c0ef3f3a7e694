// Stand-in for the maker's client API (PUT /storeEvents and /storeEventsAndLoadNotifications),
// which can't be had here. It keeps the events that part 002 uploads and serves each app's
// triggers from its own data file.
// Start: java -cp <stubs jar>:<gson jar> stubs.ClientApiServer PORT DATA_FILE
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data file: {"apps": [{"publicToken", "notifications": [geofence triggers], "beacons":
 * [beacon triggers], "beaconUuid", "beaconNotificationVersion", "cooldownOverride" (optional)}]},
 * the triggers written as the SDK reads them. Requests authenticate with Basic auth, an empty user
 * and the app's public token as password.
 */
public final class ClientApiServer {
    private final HttpServer server;
    private final Map<String, JsonObject> apps = new HashMap<String, JsonObject>();
    private final Map<String, List<JsonObject>> events = new HashMap<String, List<JsonObject>>();

    private ClientApiServer(int port, Path data) throws IOException {
        JsonObject file = new Gson().fromJson(Files.readString(data), JsonObject.class);
        for (JsonElement app : file.getAsJsonArray("apps")) {
            apps.put(BeaconDecodeServer.text(app.getAsJsonObject(), "publicToken"), app.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves on loopback; port 0 takes a free one. */
    public static ClientApiServer start(int port, Path data) throws IOException {
        return new ClientApiServer(port, data);
    }

    /** The base URL, what the client's plot.api.url is set to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/client";
    }

    public void stop() {
        server.stop(0);
    }

    /** The events a device has uploaded so far, oldest first. */
    public synchronized List<JsonObject> eventsOf(String deviceId) {
        return new ArrayList<JsonObject>(events.getOrDefault(deviceId, new ArrayList<JsonObject>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean load = path.equals("/v1/client/storeEventsAndLoadNotifications");
        if (!load && !path.equals("/v1/client/storeEvents")) {
            answer(exchange, path, "-", 0, 404, error("Unknown path", "not_found"));
            return;
        }
        if (!"PUT".equals(exchange.getRequestMethod())) {
            answer(exchange, path, "-", 0, 405, error("Use PUT", "method_not_allowed"));
            return;
        }
        JsonObject app = apps.get(token(exchange.getRequestHeaders().getFirst("Authorization")));
        if (app == null) {
            answer(exchange, path, "-", 0, 401, error("Unknown public token", "invalid_token"));
            return;
        }
        JsonObject request;
        try {
            request = new Gson().fromJson(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null || !request.has("deviceId") || !request.has("events")) {
            answer(exchange, path, "-", 0, 400, error("Malformed request", "bad_request"));
            return;
        }
        String device = request.get("deviceId").getAsString();
        JsonArray sent = request.getAsJsonArray("events");
        synchronized (this) {
            List<JsonObject> stored = events.computeIfAbsent(device, d -> new ArrayList<JsonObject>());
            for (JsonElement event : sent) {
                stored.add(event.getAsJsonObject());
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        if (load) {
            reply.add("result", result(app, request));
        }
        answer(exchange, path, device, sent.size(), 200, reply);
    }

    /** The app's triggers, nearest geofence to the sent location first. */
    private static JsonObject result(JsonObject app, JsonObject request) {
        JsonObject location = request.getAsJsonObject("location");
        double latitude = location.get("latitude").getAsDouble();
        double longitude = location.get("longitude").getAsDouble();
        List<JsonObject> notifications = new ArrayList<JsonObject>();
        for (JsonElement notification : app.getAsJsonArray("notifications")) {
            notifications.add(notification.getAsJsonObject());
        }
        notifications.sort(Comparator.comparingDouble(n -> {
            JsonObject at = n.getAsJsonObject("location");
            return distance(latitude, longitude, at.get("latitude").getAsDouble(), at.get("longitude").getAsDouble());
        }));
        JsonObject result = new JsonObject();
        JsonArray sorted = new JsonArray();
        notifications.forEach(sorted::add);
        result.add("notifications", sorted);
        if (app.has("cooldownOverride")) {
            result.add("cooldownOverride", app.get("cooldownOverride"));
        }
        boolean beacons = false;
        for (JsonElement capability : request.getAsJsonArray("capabilities")) {
            beacons |= "beacon".equals(capability.getAsString());
        }
        if (beacons && app.has("beaconUuid")) {
            JsonElement version = app.get("beaconNotificationVersion");
            result.add("beaconUuid", app.get("beaconUuid"));
            result.add("beaconNotificationVersion", version);
            if (!version.equals(request.get("beaconNotificationVersion"))) {
                result.add("beacons", app.get("beacons"));
            }
        }
        return result;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The password of a Basic authorization, which is the public token. */
    private static String token(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            return colon < 0 ? null : credentials.substring(colon + 1);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JsonObject error(String message, String code) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("errorMessage", message);
        error.addProperty("errorCode", code);
        return error;
    }

    private static void answer(HttpExchange exchange, String path, String device, int count, int status,
                               JsonObject body) throws IOException {
        System.out.println("client-api " + path + " device=" + device + " events=" + count + " -> " + status
                + " " + body);
        BeaconDecodeServer.reply(exchange, status, body.toString());
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ClientApiServer PORT DATA_FILE");
            System.exit(2);
        }
        ClientApiServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("client API on " + server.url());
    }
}
