/*
 * Static helpers with no mutable state: Web Mercator conversion between degrees and positions in a
 * square world of a given pixel size, great-circle distance and its display text, reading
 * coordinates from typed text or geo: links, and building Google Maps links. The patterns are
 * compiled once and shared by every call.
 */
package app.mymap;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared maths and small helpers. */
final class Geo {

    private Geo() { }

    /**
     * Web Mercator cuts the map at this latitude so the world is square; y clamps to it because
     * the log term is infinite at the poles.
     */
    static final double MAX_LAT = 85.05112878;

    // ---- map projection (Web Mercator) ---------------------------------

    static double x(double lon, double world) {
        // Example: lon 0 in a 256-pixel world gives 128, and lon -180 gives 0.
        return (lon + 180.0) / 360.0 * world;
    }

    static double y(double lat, double world) {
        // Clamping keeps s away from ±1, so the log below stays finite.
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        // Example: lat 0 gives s = 0, log(1) = 0, so y = world / 2, the middle.
        return (0.5 - Math.log((1.0 + s) / (1.0 - s)) / (4.0 * Math.PI)) * world;
    }

    static double lon(double x, double world) {
        // Wraps x that lies beyond the world's edges back into [-180, 180); x = 1.25 × world gives
        // 270, then -90.
        double v = x / world * 360.0 - 180.0;
        while (v >= 180) v -= 360;
        while (v < -180) v += 360;
        return v;
    }

    static double lat(double y, double world) {
        // Inverse of y(): y = world / 2 gives sinh(0) = 0, so latitude 0.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / world))));
    }

    // ---- measuring and formatting --------------------------------------

    static double metres(double aLat, double aLon, double bLat, double bLon) {
        // Haversine formula on a sphere of mean Earth radius 6371 km.
        double dLat = Math.toRadians(bLat - aLat);
        double dLon = Math.toRadians(bLon - aLon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // min(1, …) stops rounding from pushing asin's argument above 1.
        return 2.0 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    static String distance(double metres) {
        // Nearest 10 m: 437 gives "440 m". Values from 995 up round to "1000 m".
        if (metres < 1000) return Math.round(metres / 10) * 10 + " m";
        // Locale.US keeps the dot as decimal mark; 2345 gives "2.3 km".
        if (metres < 10_000) return String.format(Locale.US, "%.1f km", metres / 1000);
        // 12600 gives "13 km".
        return Math.round(metres / 1000) + " km";
    }

    // ---- reading coordinates -------------------------------------------

    private static final Pattern PAIR =
            Pattern.compile("^\\s*(-?\\d{1,2}(?:\\.\\d+)?)\\s*[,; ]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$");
    /**
     * Accepts any run of digits and dots; malformed numbers such as "1.2.3" fail in parseDouble.
     */
    private static final Pattern GEO =
            Pattern.compile("^geo:(-?[\\d.]+),(-?[\\d.]+)");
    /**
     * Finds q=lat,lon anywhere in the link, with an optional name in parentheses as group 3, which
     * is not read here.
     */
    private static final Pattern GEO_Q =
            Pattern.compile("[?&]q=(-?[\\d.]+),(-?[\\d.]+)(?:\\(([^)]*)\\))?");

    /** Parse a typed pair such as "57.95, 12.10". */
    static double[] parsePair(String s) {
        // Returns null for null or unmatched input.
        if (s == null) return null;
        Matcher m = PAIR.matcher(s);
        // The pattern allows one or two latitude digits and one to three longitude digits,
        // separated by comma, semicolon or space.
        if (!m.matches()) return null;
        double lat = Double.parseDouble(m.group(1));
        double lon = Double.parseDouble(m.group(2));
        // The pattern still lets through values such as 99 or 999, so the range is checked here.
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return null;
        return new double[]{lat, lon};
    }

    /** Read a geo: link: "geo:57.9,12.1", "geo:0,0?q=57.9,12.1(Name)" or "?q=57.9,12.1". */
    static double[] parseGeo(String uri) {
        if (uri == null || !uri.startsWith("geo:")) return null;
        try {
            // Percent-encoded commas are decoded so an encoded q= value still matches.
            Matcher q = GEO_Q.matcher(uri.replace("%2C", ",").replace("%2c", ","));
            // q= coordinates take precedence over the path, since "geo:0,0?q=…" carries the real
            // place in the query.
            if (q.find()) {
                double lat = Double.parseDouble(q.group(1));
                double lon = Double.parseDouble(q.group(2));
                return valid(lat, lon);
            }
            Matcher m = GEO.matcher(uri);
            if (m.find()) {
                double lat = Double.parseDouble(m.group(1));
                double lon = Double.parseDouble(m.group(2));
                // A plain geo:0,0 is taken as no location.
                if (lat == 0 && lon == 0) return null;
                return valid(lat, lon);
            }
        } catch (NumberFormatException ignored) { }
        return null;
    }

    private static double[] valid(double lat, double lon) {
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return null;
        return new double[]{lat, lon};
    }

    static String coords(double lat, double lon) {
        // Five decimals, dot as separator.
        return String.format(Locale.US, "%.5f, %.5f", lat, lon);
    }

    // ---- links out ------------------------------------------------------

    static String driveUrl(double lat, double lon) {
        // Six decimals with Locale.US, so the link never contains a decimal comma.
        return String.format(Locale.US,
                "https://www.google.com/maps/dir/?api=1&destination=%.6f,%.6f",
                lat, lon);
    }

    static String transitUrl(double lat, double lon) {
        return driveUrl(lat, lon) + "&travelmode=transit";
    }

    static String showUrl(double lat, double lon) {
        return String.format(Locale.US,
                "https://maps.google.com/?q=%.6f,%.6f", lat, lon);
    }
}
