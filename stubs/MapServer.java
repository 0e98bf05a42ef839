/*
 * Stand-in for the four network services the app uses, which can't be reached here, on one
 * loopback port (JDK only): map tiles (/tiles/z/x/y.png, drawn from z/x/y), place search
 * (/search, the jsonv2 answer, from the gazetteer stubs/places.tsv), routing (/route/v1/driving/,
 * an L-shaped way with one turn between the two points) and the sync server (/sync/, a document
 * and photos kept in memory behind a token). Run: java stubs/MapServer.java PORT; it prints the
 * pairing code for the app's sync.
 */
package app.mymap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public final class MapServer {
    final HttpServer http;
    /** The pairing code that the app's sync takes. */
    final String code;
    private final String token;
    private final List<String[]> places = new ArrayList<>();   // name, lat, lon, detail
    private byte[] doc = new byte[0];
    private int rev;
    private final Map<String, byte[]> photos = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        MapServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("Serving on http://127.0.0.1:" + s.http.getAddress().getPort() + "/");
        System.out.println("Sync pairing code: " + s.code);
    }

    /** Starts on the port (0 picks a free one), reading the gazetteer beside this file. */
    static MapServer start(int port) throws IOException {
        return new MapServer(port);
    }

    private MapServer(int port) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "places.tsv"), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) places.add(line.split("\t"));
        SecureRandom random = new SecureRandom();
        byte[] t = new byte[24], k = new byte[32];
        random.nextBytes(t);
        random.nextBytes(k);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        token = b64.encodeToString(t);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/sync/";
        code = "MM1." + b64.encodeToString(("{\"u\":\"" + url + "\",\"t\":\"" + token + "\",\"k\":\""
                + b64.encodeToString(k) + "\"}").getBytes(StandardCharsets.UTF_8));
        http.createContext("/tiles/", ex -> answer(ex, this::tile));
        http.createContext("/search", ex -> answer(ex, this::search));
        http.createContext("/route/", ex -> answer(ex, this::route));
        http.createContext("/sync/", ex -> answer(ex, this::sync));
        http.start();
    }

    void stop() { http.stop(0); }

    private interface Handler { void handle(HttpExchange ex) throws Exception; }

    private static void answer(HttpExchange ex, Handler h) {
        try {
            h.handle(ex);
        } catch (Exception e) {
            try { send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain"); } catch (IOException ignored) {}
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new TreeMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---- tiles: a shade from z/x/y with a grid, so neighbours and levels tell apart ----

    private void tile(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring("/tiles/".length()).replace(".png", "").split("/");
        int z, x, y;
        try {
            z = Integer.parseInt(p[0]); x = Integer.parseInt(p[1]); y = Integer.parseInt(p[2]);
        } catch (RuntimeException e) {
            send(ex, 404, new byte[0], "text/plain");
            return;
        }
        if (z < 0 || z > 19 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) { send(ex, 404, new byte[0], "text/plain"); return; }
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(200 + (x * 7 + z * 3) % 40, 210 + (y * 5 + z) % 35, 190 + (x + y) % 2 * 20));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(150, 160, 150));
        for (int i = 0; i < 256; i += 64) { g.drawLine(i, 0, i, 255); g.drawLine(0, i, 255, i); }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, out.toByteArray(), "image/png");
    }

    // ---- search: every word of q in the name; those inside the view box first ----

    private void search(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        double[] box = null;   // left, top, right, bottom
        if (q.containsKey("viewbox")) {
            String[] v = q.get("viewbox").split(",");
            box = new double[]{Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3])};
        }
        boolean bounded = "1".equals(q.get("bounded"));
        List<String[]> inside = new ArrayList<>(), outside = new ArrayList<>();
        for (String[] p : places) {
            // A place matches when every word of q occurs as a substring of its name or detail,
            // with no ordering beyond the view box split, while Nominatim ranks its results by
            // importance.
            String hay = (p[0] + " " + p[3]).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= hay.contains(w);
            if (!all) continue;
            double lat = Double.parseDouble(p[1]), lon = Double.parseDouble(p[2]);
            boolean in = box == null || lon >= Math.min(box[0], box[2]) && lon <= Math.max(box[0], box[2])
                    && lat >= Math.min(box[1], box[3]) && lat <= Math.max(box[1], box[3]);
            (in ? inside : outside).add(p);
        }
        if (!bounded) inside.addAll(outside);
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < inside.size() && i < limit; i++) {
            String[] p = inside.get(i);
            if (i > 0) b.append(',');
            // Each result holds only these five fields, and place_id is just the rank in this
            // answer; Nominatim's jsonv2 results also carry fields such as boundingbox, category,
            // type and importance.
            b.append("{\"place_id\":").append(i + 1).append(",\"lat\":\"").append(p[1]).append("\",\"lon\":\"").append(p[2])
                    .append("\",\"name\":\"").append(p[0]).append("\",\"display_name\":\"").append(p[0]).append(", ").append(p[3]).append("\"}");
        }
        send(ex, 200, b.append(']').toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    // ---- route: north or south first, then east or west, at 50 km/h ----

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] ends = path.substring(path.lastIndexOf('/') + 1).split(";");
        // Any count of points other than two is refused here, while the OSRM route service accepts
        // more than two coordinates and routes through each in turn as via points.
        if (ends.length != 2) { send(ex, 400, "{\"code\":\"InvalidQuery\"}".getBytes(StandardCharsets.UTF_8), "application/json"); return; }
        double[] a = lonLat(ends[0]), b = lonLat(ends[1]);
        // The way is always one corner and two straight legs, ignoring roads and the profile in
        // the path, whereas OSRM follows the road network; the modifier below is likewise only
        // right or left, never straight or a slight or sharp turn.
        double[] corner = {a[0], b[1]};   // lon of the start, lat of the end
        double first = metres(a, corner), second = metres(corner, b);
        double in = b[1] >= a[1] ? 0 : 180, out = b[0] >= a[0] ? 90 : 270;
        String modifier = ((out - in + 360) % 360) == 90 ? "right" : "left";
        // The answer lacks the waypoints array that OSRM sends beside routes, and no query option
        // such as steps, overview or alternatives is read.
        String json = "{\"code\":\"Ok\",\"routes\":[{\"distance\":" + (first + second) + ",\"duration\":" + (first + second) / SPEED
                + ",\"legs\":[{\"steps\":["
                + step("depart", "", first, 0, in, "North Road", a, corner) + ","
                + step("turn", modifier, second, in, out, "East Road", corner, b) + ","
                + step("arrive", "", 0, out, 0, "", b, b) + "]}]}]}";
        send(ex, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static final double SPEED = 50 / 3.6;

    private static double[] lonLat(String s) {
        String[] v = s.split(",");
        return new double[]{Double.parseDouble(v[0]), Double.parseDouble(v[1])};
    }

    private static String step(String type, String modifier, double distance, double before, double after,
                               String name, double[] from, double[] to) {
        // Geometry is always a GeoJSON coordinate list, while OSRM sends an encoded polyline
        // unless the request asks for geometries=geojson.
        return String.format(Locale.US, "{\"distance\":%.1f,\"duration\":%.1f,\"name\":\"%s\","
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[%.6f,%.6f],[%.6f,%.6f]]},"
                + "\"maneuver\":{\"type\":\"%s\",\"modifier\":\"%s\",\"bearing_before\":%.0f,\"bearing_after\":%.0f}}",
                distance, distance / SPEED, name, from[0], from[1], to[0], to[1], type, modifier, before, after);
    }

    /** Haversine, on points given as {lon, lat}. */
    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]), dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---- sync: one sealed document with a revision, and sealed photos by name ----

    private synchronized void sync(HttpExchange ex) throws IOException {
        if (!token.equals(ex.getRequestHeaders().getFirst("X-MM-Token"))) { send(ex, 403, new byte[0], "text/plain"); return; }
        String path = ex.getRequestURI().getPath().substring("/sync/".length());
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("doc") && method.equals("GET")) {
            ex.getResponseHeaders().set("X-MM-Rev", String.valueOf(rev));
            send(ex, 200, doc, "application/octet-stream");
        } else if (path.equals("doc") && method.equals("PUT")) {
            String base = ex.getRequestHeaders().getFirst("X-MM-Base");
            if (base == null || Integer.parseInt(base) != rev) { send(ex, 409, new byte[0], "text/plain"); return; }
            doc = body;
            rev++;
            ex.getResponseHeaders().set("X-MM-Rev", String.valueOf(rev));
            send(ex, 200, new byte[0], "text/plain");
        } else if (path.equals("photos") && method.equals("GET")) {
            StringBuilder b = new StringBuilder("{\"photos\":[");
            for (String n : photos.keySet()) b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append('"').append(n).append('"');
            send(ex, 200, b.append("]}").toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } else if (path.startsWith("photo/") && path.substring(6).matches("[A-Za-z0-9_\\-]{1,80}\\.jpg")) {
            String name = path.substring(6);
            if (method.equals("PUT")) { photos.put(name, body); send(ex, 200, new byte[0], "text/plain"); }
            else if (method.equals("DELETE")) send(ex, photos.remove(name) != null ? 200 : 404, new byte[0], "text/plain");
            else if (photos.containsKey(name)) send(ex, 200, photos.get(name), "application/octet-stream");
            else send(ex, 404, new byte[0], "text/plain");
        } else {
            send(ex, 404, new byte[0], "text/plain");
        }
    }
}
