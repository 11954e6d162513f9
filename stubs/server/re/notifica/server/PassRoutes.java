// Stand-in for the notification service's pass API (added to the notification stand-in server): passes by
// serial, pass templates with their style, device registrations per serial and the serials updated since a
// date, kept in memory from seed passes; what devices register is stored.
package re.notifica.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassRoutes {

    /** The beacon UUID of the seed passes (the app's region config should carry the same). */
    public static final String PROXIMITY_UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";
    /** Boarding pass: relevant date in an hour, an airport location (max distance 1000 m), beacon 1/2. */
    public static final String BOARDING = "0b0a4d1e-0000-4000-8000-000000000001";
    /** Event ticket: no relevant date, one location in the city centre. */
    public static final String TICKET = "0b0a4d1e-0000-4000-8000-000000000002";
    /** Generic pass: relevant date in an hour only. */
    public static final String GENERIC = "0b0a4d1e-0000-4000-8000-000000000003";
    /** Coupon: expired yesterday, otherwise relevant now and at the ticket's location. */
    public static final String EXPIRED = "0b0a4d1e-0000-4000-8000-000000000004";
    /** Store card: voided, otherwise relevant now. */
    public static final String VOIDED = "0b0a4d1e-0000-4000-8000-000000000005";

    private static final String SEEDS = """
            [{"serialNumber": "%1$s1", "passbook": "tmpl-boarding", "relevantDate": "{SOON}", "maxDistance": 1000,
              "groupingIdentifier": "KL1001",
              "locations": [{"latitude": 52.3105, "longitude": 4.7683, "relevantText": "Welcome at the airport"}],
              "beacons": [{"proximityUUID": "%2$s", "major": 1, "minor": 2, "relevantText": "Your gate is near"}],
              "headerFields": [{"key": "gate", "label": "Gate", "value": "B4", "changeMessage": "Gate changed to %%@"}],
              "primaryFields": [{"key": "from", "label": "Amsterdam", "value": "AMS"}, {"key": "to", "label": "London", "value": "LHR"}],
              "secondaryFields": [{"key": "passenger", "label": "Passenger", "value": "Anna"}],
              "auxiliaryFields": [{"key": "boarding", "label": "Boarding", "value": "{SOON}", "timeStyle": "PKDateStyleShort",
                "changeMessage": "Boarding at %%@"}],
              "backFields": [{"key": "terms", "label": "Terms", "value": "Be at the gate on time."}],
              "barcode": {"format": "PKBarcodeFormatQR", "messageEncoding": "iso-8859-1", "altText": true}},
             {"serialNumber": "%1$s2", "passbook": "tmpl-ticket",
              "locations": [{"latitude": 52.3676, "longitude": 4.9041}],
              "primaryFields": [{"key": "event", "label": "Event", "value": "Karaoke night"}],
              "secondaryFields": [{"key": "seat", "label": "Seat", "value": "12A", "changeMessage": "Your seat is now %%@"}],
              "auxiliaryFields": [{"key": "price", "label": "Price", "value": "25.50", "currencyCode": "EUR"}],
              "backFields": [{"key": "info", "label": "Info", "value": "Doors open at eight."}],
              "barcode": {"format": "PKBarcodeFormatPDF417", "message": "TICKET-12A", "messageEncoding": "iso-8859-1"}},
             {"serialNumber": "%1$s3", "passbook": "tmpl-generic", "relevantDate": "{SOON}",
              "primaryFields": [{"key": "member", "label": "Member", "value": "Anna"}]},
             {"serialNumber": "%1$s4", "passbook": "tmpl-coupon", "relevantDate": "{SOON}", "expirationDate": "{YESTERDAY}",
              "locations": [{"latitude": 52.3676, "longitude": 4.9041}],
              "primaryFields": [{"key": "offer", "label": "Offer", "value": "0.2", "numberStyle": "PKNumberStylePercent"}]},
             {"serialNumber": "%1$s5", "passbook": "tmpl-card", "relevantDate": "{SOON}", "voided": true,
              "primaryFields": [{"key": "points", "label": "Points", "value": "1250", "numberStyle": "PKNumberStyleDecimal"}]}]
            """;

    private static final Map<String, JSONObject> passes = new LinkedHashMap<>();
    private static final Map<String, String> passStyles = new HashMap<>();
    // device id -> serial -> what the device sent when it registered
    private static final Map<String, Map<String, JSONObject>> registrations = new HashMap<>();

    /** Adds the pass contexts to the server, with the seed passes (dates relative to now) and no registrations. */
    public static synchronized void register(HttpServer server) {
        passes.clear();
        registrations.clear();
        passStyles.put("tmpl-boarding", "boarding");
        passStyles.put("tmpl-ticket", "ticket");
        passStyles.put("tmpl-generic", "generic");
        passStyles.put("tmpl-coupon", "coupon");
        passStyles.put("tmpl-card", "card");
        long now = System.currentTimeMillis();
        String serialPrefix = BOARDING.substring(0, BOARDING.length() - 1);
        try {
            JSONArray seeds = new JSONArray(String.format(SEEDS, serialPrefix, PROXIMITY_UUID)
                    .replace("{SOON}", format(new Date(now + 3600000L)))
                    .replace("{YESTERDAY}", format(new Date(now - 86400000L))));
            for (int i = 0; i < seeds.length(); i++) {
                JSONObject pass = seeds.getJSONObject(i);
                pass.put("date", format(new Date(now - 86400000L)));
                pass.put("icon", "http://localhost:" + server.getAddress().getPort() + "/pass/icon/" + pass.getString("serialNumber"));
                passes.put(pass.getString("serialNumber"), pass);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/pass/", PassRoutes::handle);
        server.createContext("/passbook/", PassRoutes::handle);
    }

    /** A copy of the pass as the server holds it, or null. */
    public static synchronized JSONObject getPass(String serial) throws JSONException {
        JSONObject pass = passes.get(serial);
        return pass == null ? null : new JSONObject(pass.toString());
    }

    /** Stores the pass (new or changed) dated now, so it counts as updated for every device holding it. */
    public static synchronized void putPass(JSONObject pass) throws JSONException {
        pass = new JSONObject(pass.toString());
        pass.put("date", format(new Date()));
        passes.put(pass.getString("serialNumber"), pass);
    }

    /** Serial -> registration body of the passes the device is registered for (a copy). */
    public static synchronized Map<String, JSONObject> getRegistrations(String deviceId) {
        return new HashMap<>(registrations.getOrDefault(deviceId, new HashMap<>()));
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (parts[0].equals("passbook") && parts.length == 2 && passStyles.containsKey(parts[1])) {
                json(exchange, 200, new JSONObject().put("passbook",
                        new JSONObject().put("_id", parts[1]).put("passStyle", passStyles.get(parts[1]))));
            } else if (parts.length == 3 && parts[1].equals("forserial") && passes.containsKey(parts[2])) {
                json(exchange, 200, passes.get(parts[2]));
            } else if (parts.length == 3 && parts[1].equals("icon") && passes.containsKey(parts[2])) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // Every icon request gets the same blank 29×29 black PNG, whatever the pass, and
                // the icon URL set in register points at this local server; the real service
                // returns each pass's own icon image from its own host.
                ImageIO.write(new BufferedImage(29, 29, BufferedImage.TYPE_INT_RGB), "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (parts.length == 5 && parts[1].equals("registration") && parts[3].equals("forserial")
                    && passes.containsKey(parts[4])) {
                Map<String, JSONObject> device = registrations.computeIfAbsent(parts[2], k -> new LinkedHashMap<>());
                if (method.equals("POST")) {
                    device.put(parts[4], new JSONObject(body.isEmpty() ? "{}" : body));
                } else if (method.equals("DELETE")) {
                    device.remove(parts[4]);
                } else {
                    json(exchange, 405, new JSONObject().put("error", "method not allowed"));
                    return;
                }
                json(exchange, 200, new JSONObject());
            } else if (parts.length == 3 && parts[1].equals("registration") && method.equals("GET")) {
                String since = query(exchange, "passesUpdatedSince");
                Date sinceDate = since == null ? null : parse(since);
                JSONArray serials = new JSONArray();
                for (String serial : registrations.getOrDefault(parts[2], new HashMap<>()).keySet()) {
                    if (sinceDate == null || !parse(passes.get(serial).getString("date")).before(sinceDate)) {
                        serials.put(serial);
                    }
                }
                json(exchange, 200, new JSONObject().put("lastUpdated", format(new Date())).put("serialNumbers", serials));
            } else {
                json(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (ParseException | JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String format(Date date) {
        return dateFormat().format(date);
    }

    private static Date parse(String date) throws ParseException {
        return dateFormat().parse(date);
    }

    private static void json(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
