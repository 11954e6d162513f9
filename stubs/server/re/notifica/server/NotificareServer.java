// Stand-in for the notification SDK's API server (not part of the app): a com.sun.net.httpserver
// program with seed data (notificare-seed.json: application info, notifications, regions), kept in
// memory. It serves the application info, registers and removes devices and their locations, serves
// notifications by id and each device's inbox page by page, stores events (an open marks the inbox
// item opened), triggers, region sessions and action replies, and answers the nearest regions.
// The pass URLs are served by PassRoutes. Tests send a push with push(deviceId, notification).
package re.notifica.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NotificareServer {
    private static final int NEAREST_REGIONS = 10;

    private final HttpServer httpServer;
    public final JSONObject application;
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> notifications = new ConcurrentHashMap<>();
    /** Each device's inbox items: _id, notification (its id), opened, time. */
    public final Map<String, List<JSONObject>> inboxes = new ConcurrentHashMap<>();
    public final List<JSONObject> regions = new ArrayList<>();
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> triggers = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> sessions = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> replies = Collections.synchronizedList(new ArrayList<>());

    public static NotificareServer start(int port) throws IOException, JSONException {
        return new NotificareServer(port);
    }

    /** Port from the first argument, else from the app's notificareconfig.properties. */
    public static void main(String[] args) throws IOException, JSONException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/notificareconfig.properties")) {
            settings.load(in);
        }
        start(args.length > 0 ? Integer.parseInt(args[0]) : new URL(settings.getProperty("apiBaseUrl")).getPort());
    }

    private NotificareServer(int port) throws IOException, JSONException {
        InputStream in = NotificareServer.class.getResourceAsStream("notificare-seed.json");
        JSONObject seed = new JSONObject(in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                : Files.readString(Paths.get("stubs/server/re/notifica/server/notificare-seed.json")));
        application = seed.getJSONObject("application");
        JSONArray array = seed.getJSONArray("notifications");
        for (int i = 0; i < array.length(); i++) {
            notifications.put(array.getJSONObject(i).getString("_id"), array.getJSONObject(i));
        }
        array = seed.getJSONArray("regions");
        for (int i = 0; i < array.length(); i++) {
            regions.add(array.getJSONObject(i));
        }
        httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        for (String context : new String[]{"/application", "/device", "/notification", "/event", "/trigger", "/region", "/reply"}) {
            httpServer.createContext(context, this::handle);
        }
        PassRoutes.register(httpServer);
        httpServer.start();
    }

    public void stop() {
        httpServer.stop(0);
    }

    /**
     * Sends a notification to a registered device: stores it (with a new id and the current time when
     * it has none), puts it unread in the device's inbox and returns the push data the device gets.
     */
    public synchronized Map<String, String> push(String deviceId, JSONObject notification) throws JSONException {
        if (!devices.containsKey(deviceId)) {
            throw new IllegalStateException("no device " + deviceId);
        }
        String id = notification.optString("_id", UUID.randomUUID().toString());
        notification.put("_id", id);
        if (!notification.has("time")) {
            notification.put("time", now());
        }
        notifications.put(id, notification);
        String itemId = UUID.randomUUID().toString();
        inboxes.computeIfAbsent(deviceId, d -> Collections.synchronizedList(new ArrayList<>()))
                .add(new JSONObject().put("_id", itemId).put("notification", id).put("opened", false).put("time", notification.get("time")));
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("alert", notification.optString("message"));
        data.put("inbox_item_id", itemId);
        String[][] keys = {{"actionCategory", "action_category"}, {"sound", "sound"},
                {"lightsColor", "lights_color"}, {"lightsOn", "lights_on"}, {"lightsOff", "lights_off"}};
        for (String[] key : keys) {
            if (notification.has(key[0])) {
                data.put(key[1], notification.get(key[0]).toString());
            }
        }
        return data;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = route(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(), text.isEmpty() ? new JSONObject() : new JSONObject(text));
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("error", "not found");
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = "{\"error\": " + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String[] path, String query, JSONObject body) throws JSONException {
        switch (method + " " + path[0]) {
            case "GET application":
                return new JSONObject().put("application", application);
            case "POST device":
                return register(body);
            case "DELETE device":
                inboxes.remove(path[1]);
                return devices.remove(path[1]) != null ? new JSONObject() : null;
            case "PUT device":
                return updateLocation(path[1], body);
            case "GET notification":
                if (path[1].equals("inbox")) {
                    return inbox(path[3], query);
                }
                return notifications.containsKey(path[1]) ? new JSONObject().put("notification", notifications.get(path[1])) : null;
            case "POST event":
                return event(body);
            case "POST trigger":
                triggers.add(body.put("type", path[1]));
                return new JSONObject();
            case "POST region":
                sessions.add(body);
                return new JSONObject();
            case "GET region":
                return nearest(Double.parseDouble(path[2]), Double.parseDouble(path[3]));
            case "POST reply":
                replies.add(body);
                return new JSONObject();
            default:
                return null;
        }
    }

    /** A new push token replaces the device registered with the old one, inbox included. */
    private JSONObject register(JSONObject body) throws JSONException {
        String id = body.getString("deviceID");
        String old = body.optString("oldDeviceID", null);
        if (old != null && !old.equals(id)) {
            devices.remove(old);
            List<JSONObject> inbox = inboxes.remove(old);
            if (inbox != null) {
                inboxes.put(id, inbox);
            }
        }
        devices.put(id, body);
        return new JSONObject().put("device", body);
    }

    /** Stores the device's location; answers whether it differs from the one stored before. */
    private JSONObject updateLocation(String id, JSONObject body) throws JSONException {
        JSONObject device = devices.get(id);
        if (device == null) {
            return null;
        }
        boolean updated = device.optDouble("latitude") != body.getDouble("latitude")
                || device.optDouble("longitude") != body.getDouble("longitude")
                || !device.optString("country").equals(body.optString("country"));
        for (String key : new String[]{"latitude", "longitude", "accuracy", "country"}) {
            device.put(key, body.opt(key));
        }
        return new JSONObject().put("updated", updated);
    }

    /** One page of the device's inbox, newest first, each item with its full notification. */
    private JSONObject inbox(String id, String query) throws JSONException {
        if (!devices.containsKey(id)) {
            return null;
        }
        Map<String, Integer> params = new HashMap<>();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            String[] kv = pair.split("=");
            params.put(kv[0], Integer.parseInt(kv[1]));
        }
        List<JSONObject> items = new ArrayList<>(inboxes.getOrDefault(id, Collections.emptyList()));
        items.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
        int skip = params.getOrDefault("skip", 0);
        int end = Math.min(items.size(), skip + params.getOrDefault("limit", items.size()));
        JSONArray page = new JSONArray();
        for (int i = skip; i < end; i++) {
            JSONObject item = new JSONObject(items.get(i).toString());
            page.put(item.put("notification", notifications.get(item.getString("notification"))));
        }
        return new JSONObject().put("inboxItems", page).put("count", items.size());
    }

    private JSONObject event(JSONObject body) throws JSONException {
        events.add(body);
        List<JSONObject> inbox = inboxes.get(body.optString("deviceID"));
        if (inbox != null && body.getString("type").equals("re.notifica.event.notification.Open")) {
            for (JSONObject item : inbox) {
                if (item.getString("notification").equals(body.optString("notification"))) {
                    item.put("opened", true);
                }
            }
        }
        return new JSONObject();
    }

    /** The regions nearest to the point, nearest first. */
    private JSONObject nearest(double latitude, double longitude) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>(regions);
        Map<JSONObject, Double> distance = new HashMap<>();
        for (JSONObject region : sorted) {
            JSONArray c = region.getJSONObject("geometry").getJSONArray("coordinates");
            double dLat = Math.toRadians(c.getDouble(1) - latitude);
            double dLng = Math.toRadians(c.getDouble(0) - longitude);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(c.getDouble(1))) * Math.pow(Math.sin(dLng / 2), 2);
            distance.put(region, 2 * 6371000 * Math.asin(Math.sqrt(a)));
        }
        sorted.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
        return new JSONObject().put("regions", new JSONArray(sorted.subList(0, Math.min(NEAREST_REGIONS, sorted.size()))));
    }
}
