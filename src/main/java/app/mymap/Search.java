/*
 * Asks the Nominatim search service for places matching a text and turns its JSON array into Hit
 * objects. ask spaces calls out across the whole process, builds the URL with a view box, sends a
 * blocking HTTP GET and hands the body to parse. Failures in the network, the status code and the
 * parsing all reach the caller as IOException.
 */
package app.mymap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Search by name with the public Nominatim server. */
final class Search {
    /**
     * name is a short label, and detail is the full display line it came from.
     */
    static final class Hit { String name = "", detail = ""; double lat, lon; }

    private Search() {}

    static List<Hit> parse(String jsonArray) throws JSONException {
        JSONArray a = new JSONArray(jsonArray);
        List<Hit> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Hit h = new Hit();
            String full = o.optString("display_name", "");
            // The short name: as the server has it when there is one, and
            // otherwise the part of the line before the first comma.
            h.name = o.optString("name", "");
            if (h.name.isEmpty()) {
                int comma = full.indexOf(',');
                // For example, "Mill Road, Town, Country" gives "Mill Road". When there is no
                // comma, or the line starts with one, the whole line is used.
                h.name = comma > 0 ? full.substring(0, comma) : full;
            }
            h.detail = full;
            // Coordinates arrive as strings. A missing one throws JSONException and a non-number
            // throws NumberFormatException; ask turns both into IOException.
            h.lat = Double.parseDouble(o.getString("lat"));
            h.lon = Double.parseDouble(o.getString("lon"));
            out.add(h);
        }
        return out;
    }

    /** The search server's address; a setting, so that a run can point it elsewhere. */
    static String SERVER = "https://nominatim.openstreetmap.org/";

    // Requests are spaced at least 1.1 seconds apart.
    private static long last;

    /**
     * Synchronized, so callers on several threads queue up and the spacing holds between them.
     * topLeft and bottomRight are {lat, lon}.
     */
    static synchronized List<Hit> ask(String query, double[] topLeft, double[] bottomRight) throws IOException {
        // For example, if the last call was 400 ms ago, this sleeps for 700 ms.
        long wait = last + 1100 - System.currentTimeMillis();
        if (wait > 0) {
            try { Thread.sleep(wait); } catch (InterruptedException e) { throw new IOException(e); }
        }
        // The stamp is taken before the request, so the spacing is counted from when each request
        // starts.
        last = System.currentTimeMillis();

        // The view box favours results inside the given area.
        String url = SERVER + "search?format=jsonv2&limit=10&q="
            + URLEncoder.encode(query, "UTF-8")
            + String.format(Locale.US, "&viewbox=%.5f,%.5f,%.5f,%.5f",
                topLeft[1], topLeft[0], bottomRight[1], bottomRight[0]);
        // The server asks clients to identify themselves.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", Tiles.AGENT);
        c.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag() + ",en");
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        // This call sends the request, and any status other than 200 fails before the body is
        // read, freeing the socket that the unread error body holds.
        int code = c.getResponseCode();
        if (code != 200) { c.disconnect(); throw new IOException("The search server answered " + code + "."); }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) { Store.copy(in, body); }
        try {
            return parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException | NumberFormatException broken) {
            // Only a fixed message is given; the parse exception is not attached as the cause.
            throw new IOException("The answer could not be read.");
        }
    }
}
