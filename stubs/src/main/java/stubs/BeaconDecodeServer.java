// Stand-in for the maker's beacon decode server (POST /a/beacon/decrypt), which can't be had
// here. It decodes the beacons that part 001 sends from its own data file of registered beacons.
// Start: java -cp <stubs jar>:<gson jar> stubs.BeaconDecodeServer PORT DATA_FILE
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * The data file: {"keys": [app keys], "beacons": {"uuid-major-minor as broadcast": {"key",
 * "uuid", "major", "minor", "address", "title", "url", "logicID"}}}. A request with an empty or
 * unknown key gets result "empty_key" or "invalid_key" and no info. Otherwise the result is
 * "success" with one info per beacon sent, in the order sent: status 1 with the decoded ids and
 * place for a registered beacon, status 0 with the broadcast ids for an unknown one. With
 * filterApp 1 a beacon registered to another key counts as unknown.
 */
public final class BeaconDecodeServer {
    static final int FILTER_ONLY_APP = 1;

    private final HttpServer server;
    private final Set<String> keys = new HashSet<String>();
    private final JsonObject beacons;

    private BeaconDecodeServer(int port, Path data) throws IOException {
        JsonObject file = new Gson().fromJson(Files.readString(data), JsonObject.class);
        for (JsonElement key : file.getAsJsonArray("keys")) {
            keys.add(key.getAsString());
        }
        beacons = file.getAsJsonObject("beacons");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/a/beacon/decrypt", this::decrypt);
        server.start();
    }

    /** Serves on loopback; port 0 takes a free one. */
    public static BeaconDecodeServer start(int port, Path data) throws IOException {
        return new BeaconDecodeServer(port, data);
    }

    /** What the client's dorrenex.host is set to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void decrypt(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"result\":\"method_not_allowed\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request;
        try {
            request = new Gson().fromJson(body, JsonObject.class);
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null) {
            reply(exchange, 400, "{\"result\":\"bad_request\"}");
            return;
        }
        JsonObject response = decode(request);
        System.out.println("decrypt key=" + text(request, "key") + " beacons="
                + (response.has("info") ? response.getAsJsonArray("info").size() : 0)
                + " result=" + response.get("result").getAsString());
        reply(exchange, 200, response.toString());
    }

    private JsonObject decode(JsonObject request) {
        JsonObject response = new JsonObject();
        String key = text(request, "key");
        if (key == null || key.isEmpty()) {
            response.addProperty("result", "empty_key");
            return response;
        }
        if (!keys.contains(key)) {
            response.addProperty("result", "invalid_key");
            return response;
        }
        boolean onlyApp = request.has("filterApp") && request.get("filterApp").getAsInt() == FILTER_ONLY_APP;
        String time = text(request, "time");
        JsonArray info = new JsonArray();
        JsonArray sent = request.has("beacons") && request.get("beacons").isJsonArray()
                ? request.getAsJsonArray("beacons") : new JsonArray();
        for (JsonElement element : sent) {
            String uumm = text(element.getAsJsonObject(), "uumm");
            JsonObject registered = uumm == null ? null : beacons.getAsJsonObject(uumm);
            if (registered != null && onlyApp && !key.equals(text(registered, "key"))) {
                registered = null;
            }
            info.add(registered == null ? unknown(uumm, time) : known(registered, time));
        }
        response.addProperty("result", "success");
        response.add("info", info);
        return response;
    }

    private static JsonObject known(JsonObject registered, String time) {
        JsonObject result = new JsonObject();
        result.addProperty("status", 1);
        result.addProperty("time", time);
        result.addProperty("UUID", text(registered, "uuid"));
        result.add("major", registered.get("major"));
        result.add("minor", registered.get("minor"));
        for (String field : new String[] {"address", "title", "url", "logicID"}) {
            result.addProperty(field, text(registered, field));
        }
        return result;
    }

    private static JsonObject unknown(String uumm, String time) {
        JsonObject result = new JsonObject();
        result.addProperty("status", 0);
        result.addProperty("time", time);
        if (uumm != null) {
            int minorAt = uumm.lastIndexOf('-');
            int majorAt = uumm.lastIndexOf('-', minorAt - 1);
            if (majorAt > 0) {
                result.addProperty("UUID", uumm.substring(0, majorAt));
                result.addProperty("major", number(uumm.substring(majorAt + 1, minorAt)));
                result.addProperty("minor", number(uumm.substring(minorAt + 1)));
            }
        }
        return result;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: BeaconDecodeServer PORT DATA_FILE");
            System.exit(2);
        }
        BeaconDecodeServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("beacon decode server on " + server.url() + "/a/beacon/decrypt");
    }
}
