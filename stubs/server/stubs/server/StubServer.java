/*
 * Stand-in (stubs/): a small working replacement for the servers the app talks to, which can't be had here: the
 * booking API (itineraries, clients, device registration, flight alerts, journal, POI icons), the weather forecast
 * API and the hosts of documents, images and flight maps. Written from the app's own calls (GalsatiaApiRequest,
 * WeatherRequest and the JSON classes under components/network) on the JDK's HTTP server. It serves a data folder:
 *   itineraries/REF.json  the itinerary or inspiration of reference REF, in the form GET itineraries/{ref} returns;
 *                         "{base}" in it stands for this server's address
 *   weather/NAME.json     a forecast (city with coordinates, list of 3-hour items, repeated to five days); the nearest
 *                         city is served
 *   icons/                the POI icons put into the zip that GET icons names
 *   files/                documents, images and flight maps, by their path
 * State (renamed travellers, registered devices, journal notes) is kept in memory while it runs.
 * Start on its own: see README.md.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {
    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final Path data;
    private final Map<String, JsonObject> itineraries = new HashMap<>();
    /** device token -> references registered for it */
    public final Map<String, Set<String>> devices = new HashMap<>();
    /** reference -> uuid -> stored note (with the poster's fullname and device) */
    public final Map<String, Map<String, JsonObject>> journals = new HashMap<>();

    private StubServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::api);
        server.createContext("/data/2.5/forecast", this::forecast);
        server.createContext("/icons/", this::iconsZip);
        server.createContext("/files/", this::file);
        server.start();
    }

    public static StubServer start(int port, Path data) throws IOException {
        return new StubServer(port, data);
    }

    /** This server's address, ending in a slash: "http://127.0.0.1:PORT/". */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        StubServer s = start(port, data);
        System.out.println("stand-in server on " + s.base() + " serving " + data.toAbsolutePath());
    }

    private synchronized JsonObject itinerary(String ref) throws IOException {
        JsonObject it = itineraries.get(ref);
        if (it == null) {
            Path file = data.resolve("itineraries").resolve(ref + ".json");
            if (!Files.isRegularFile(file)) return null;
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{base}", base());
            it = JsonParser.parseString(text).getAsJsonObject();
            itineraries.put(ref, it);
        }
        return it;
    }

    private void api(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String[] p = ex.getRequestURI().getPath().substring("/api/".length()).split("/");
            Map<String, String> q = query(ex);
            if (p[0].equals("itineraries") && p.length >= 2) {
                // an inspiration is also asked for by the header title the app stores it under, "OPERATOR - CODE"
                String ref = p[1].contains(" - ") ? p[1].substring(p[1].indexOf(" - ") + 3) : p[1];
                JsonObject it = itinerary(ref);
                if (it == null) {
                    send(ex, 404, "{\"detail\":\"Not found\"}");
                } else if (p.length == 2 && method.equals("GET")) {
                    send(ex, 200, GSON.toJson(it));
                } else if (p.length == 3 && p[2].equals("clients") && method.equals("PUT")) {
                    JsonObject client = body(ex).getAsJsonObject().getAsJsonObject("client");
                    renameClient(it, client);
                    send(ex, 204, (String) null);
                } else if (p.length >= 3 && p[2].equals("journal")) {
                    journal(ex, ref, p.length > 3 ? p[3] : null, q);
                } else {
                    send(ex, 404, "{\"detail\":\"Not found\"}");
                }
            } else if (p[0].equals("androidpn") && method.equals("POST")) {
                JsonObject req = body(ex).getAsJsonObject();
                synchronized (devices) {
                    devices.computeIfAbsent(req.get("deviceToken").getAsString(), k -> new TreeSet<>())
                            .add(req.get("referenceNumber").getAsString());
                }
                send(ex, 200, "{}");
            } else if (p[0].equals("devices") && p.length == 2 && method.equals("DELETE")) {
                boolean removed;
                synchronized (devices) {
                    Set<String> refs = devices.get(p[1]);
                    removed = refs != null && refs.remove(q.get("referenceNumber"));
                }
                send(ex, removed ? 200 : 404, "{}");
            } else if (p[0].equals("flight_alerts") && p.length == 2) {
                JsonObject it = itinerary(p[1]);
                if (it == null) {
                    send(ex, 404, "{\"detail\":\"Not found\"}");
                } else {
                    JsonObject out = new JsonObject();
                    out.add("flightAlerts", it.has("flightAlerts") ? it.get("flightAlerts") : new JsonArray());
                    send(ex, 200, GSON.toJson(out));
                }
            } else if (p[0].equals("icons")) {
                send(ex, 200, "{\"meta\":{\"pathToZip\":\"icons/poi_icons.zip\"}}");
            } else {
                send(ex, 404, "{\"detail\":\"Not found\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "{\"detail\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private synchronized void renameClient(JsonObject it, JsonObject client) {
        for (JsonElement c : it.getAsJsonArray("clients")) {
            JsonObject stored = c.getAsJsonObject();
            if (stored.get("fullname").getAsString().equals(client.get("fullname").getAsString())) {
                stored.add("friendlyName", client.get("friendlyName"));
            }
        }
    }

    private void journal(HttpExchange ex, String ref, String uuid, Map<String, String> q) throws IOException {
        Map<String, JsonObject> notes;
        synchronized (journals) {
            notes = journals.computeIfAbsent(ref, k -> new LinkedHashMap<>());
        }
        synchronized (notes) {
            switch (ex.getRequestMethod()) {
                case "GET": {
                    JsonArray list = new JsonArray();
                    for (JsonObject stored : notes.values()) {
                        JsonObject note = stored.deepCopy();
                        note.addProperty("isOwner", stored.get("username").getAsString().equals(q.get("fullname"))
                                && stored.get("deviceId").getAsString().equals(q.get("device_id")));
                        note.remove("deviceId");
                        list.add(note);
                    }
                    JsonObject out = new JsonObject();
                    out.add("notes", list);
                    send(ex, 200, GSON.toJson(out));
                    return;
                }
                case "POST": {
                    JsonObject req = body(ex).getAsJsonObject();
                    JsonObject user = req.getAsJsonObject("user");
                    JsonArray invalid = new JsonArray();
                    JsonArray valid = new JsonArray();
                    for (JsonElement e : req.getAsJsonArray("notes")) {
                        JsonObject note = e.getAsJsonObject();
                        String id = note.has("uuid") ? note.get("uuid").getAsString() : null;
                        boolean hasText = note.has("content") && !note.get("content").isJsonNull()
                                && !note.get("content").getAsString().trim().isEmpty();
                        boolean hasFile = note.has("file") && !note.get("file").isJsonNull();
                        if (id == null || !note.has("day") || (!hasText && !hasFile)) {
                            invalid.add(id);
                            continue;
                        }
                        JsonObject stored = notes.containsKey(id) ? notes.get(id) : new JsonObject();
                        stored.addProperty("id", notes.containsKey(id) ? stored.get("id").getAsInt() : notes.size() + 1);
                        stored.addProperty("uuid", id);
                        stored.add("day", note.get("day"));
                        stored.add("content", note.get("content"));
                        stored.add("addedAt", note.get("addedAt"));
                        stored.add("lastUpdated", note.get("lastUpdated"));
                        stored.add("imageLastUpdated", note.get("imageLastUpdated"));
                        stored.add("username", user.get("fullname"));
                        stored.add("deviceId", user.get("deviceId"));
                        if (hasFile) {
                            Path photo = data.resolve("files").resolve("journal").resolve(id + ".jpg");
                            Files.createDirectories(photo.getParent());
                            Files.write(photo, Base64.getDecoder().decode(note.get("file").getAsString()));
                            stored.addProperty("photo", base() + "files/journal/" + id + ".jpg");
                        }
                        notes.put(id, stored);
                        JsonObject ok = new JsonObject();
                        ok.addProperty("uuid", id);
                        ok.add("fileUrl", stored.get("photo"));
                        ok.add("imageLastUpdated", stored.get("imageLastUpdated"));
                        ok.add("lastUpdated", stored.get("lastUpdated"));
                        ok.add("id", stored.get("id"));
                        valid.add(ok);
                    }
                    JsonObject out = new JsonObject();
                    out.add("invalid_notes", invalid);
                    out.add("valid_notes", valid);
                    send(ex, 200, GSON.toJson(out));
                    return;
                }
                case "DELETE": {
                    // a note is deleted only for the traveller who posted it
                    JsonObject stored = uuid == null ? null : notes.get(uuid);
                    boolean own = stored != null && stored.get("username").getAsString().equals(q.get("fullname"));
                    if (own) notes.remove(uuid);
                    send(ex, own ? 200 : 404, "{}");
                    return;
                }
                default:
                    send(ex, 405, "{}");
            }
        }
    }

    private void forecast(HttpExchange ex) throws IOException {
        // Only lat and lon are read, each 0 when absent; the key and options such as units or
        // language that the forecast service takes are ignored, and no request is refused for
        // lacking them.
        Map<String, String> q = query(ex);
        double lat = Double.parseDouble(q.getOrDefault("lat", "0"));
        double lon = Double.parseDouble(q.getOrDefault("lon", "0"));
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        List<Path> files = list(data.resolve("weather"));
        for (Path f : files) {
            JsonObject forecast = JsonParser.parseString(new String(Files.readAllBytes(f), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject coord = forecast.getAsJsonObject("city").getAsJsonObject("coord");
            double d = Math.hypot(coord.get("lat").getAsDouble() - lat, coord.get("lon").getAsDouble() - lon);
            if (d < bestDistance) {
                bestDistance = d;
                best = forecast;
            }
        }
        if (best == null) {
            send(ex, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
            return;
        }
        // Five days of 3-hour items, as the forecast service gives: the stored items, repeated, are laid on the coming
        // hours, every 3 hours from the current one on.
        long start = System.currentTimeMillis() / 1000 / 3600 * 3600;
        JsonArray stored = best.getAsJsonArray("list");
        JsonArray items = new JsonArray();
        for (int i = 0; i < 40; i++) {
            JsonObject item = stored.get(i % stored.size()).getAsJsonObject().deepCopy();
            // Only dt is rewritten, counted from the current whole UTC hour, so items may fall off
            // the service's 00:00, 03:00 UTC slots, and any text time stored in an item keeps its
            // old value; at 13:40 UTC the items run from 13:00 to 117 hours later.
            item.addProperty("dt", start + i * 3 * 3600L);
            items.add(item);
        }
        best.add("list", items);
        best.addProperty("cnt", items.size());
        send(ex, 200, GSON.toJson(best));
    }

    private void iconsZip(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path icon : list(data.resolve("icons"))) {
                zip.putNextEntry(new ZipEntry(icon.getFileName().toString()));
                zip.write(Files.readAllBytes(icon));
                zip.closeEntry();
            }
        }
        send(ex, 200, bytes.toByteArray());
    }

    private void file(HttpExchange ex) throws IOException {
        Path root = data.resolve("files").normalize();
        Path file = root.resolve(ex.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, "{}");
            return;
        }
        send(ex, 200, Files.readAllBytes(file));
    }

    private static List<Path> list(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(Files::isRegularFile).sorted().forEach(out::add);
            }
        }
        return out;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonElement body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        if (json != null) ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
