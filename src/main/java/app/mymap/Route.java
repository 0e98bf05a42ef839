/*
 * Turns an OSRM route response into parallel arrays of latitude, longitude, odometer and time,
 * plus a list of turns, and then tells where a position lies on that line. parse reads the steps
 * once to build one continuous line and to note where each step starts, then passes those arrays
 * to turns. turns sorts each maneuver into a kind, and for roundabouts it measures the headings on
 * the built line through heading and pointAt. locate and search project a position onto the
 * segments in a local planar frame, and secondsAt interpolates the time array at an odometer
 * reading.
 */
package app.mymap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A road route between two points, with the turns worked out from the
    router's steps and, for roundabouts, from the bend of the line. */
final class Route {
    /**
     * One maneuver that is worth announcing; steps that are judged not to be turns produce no
     * Turn.
     */
    static final class Turn {
        final String kind;       // left, right, slight_left, ..., uturn, keep_left, exit_left, ..., arrive
        final boolean roundabout;
        /** Where the turn starts, by odometer. */
        final double at;
        /** The road the turn puts us onto, by name or else by reference. */
        final String road;
        Turn(String kind, boolean roundabout, double at, String road) { this.kind = kind; this.roundabout = roundabout; this.at = at; this.road = road; }
    }

    /**
     * lat, lon, along and time share one index, so index i in each array describes the same point.
     */
    final double[] lat, lon;
    /** The odometer: metres travelled from the start to each point. */
    final double[] along;
    /** Travel time to each point, the router's own estimate. */
    final double[] time;
    final List<Turn> turns;

    private Route(double[] lat, double[] lon, double[] along, double[] time, List<Turn> turns) {
        this.lat = lat; this.lon = lon; this.along = along; this.time = time; this.turns = turns;
    }

    /**
     * Both read the last entry, which exists because parse rejects routes with fewer than two
     * points.
     */
    double length() { return along[along.length - 1]; }
    double seconds() { return time[time.length - 1]; }

    /** The router's address; a setting, so that a run can point it elsewhere. */
    static String SERVER = "https://routing.openstreetmap.de/routed-car/";

    /** The OSRM car router request, with step geometries. */
    static String url(double fromLat, double fromLon, double toLat, double toLon) {
        // OSRM takes coordinates as lon,lat.
        return SERVER + String.format(Locale.US,
            "route/v1/driving/%.6f,%.6f;%.6f,%.6f"
            + "?overview=false&geometries=geojson&steps=true",
            fromLon, fromLat, toLon, toLat);
    }

    static Route parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // Any answer code other than "Ok" becomes a JSONException, so callers deal with only one
        // kind of failure.
        if (!"Ok".equals(root.optString("code"))) throw new JSONException("no route");
        // Only the first route and its first leg are used.
        JSONArray steps = root.getJSONArray("routes").getJSONObject(0)
            .getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
        List<double[]> p = new ArrayList<>();   // lat, lon, along, time
        double[] stepAlong = new double[steps.length()];
        double acc = 0, accT = 0;
        for (int i = 0; i < steps.length(); i++) {
            JSONObject s = steps.getJSONObject(i);
            JSONArray c = s.getJSONObject("geometry").getJSONArray("coordinates");
            // stepAlong[i] is the odometer where step i begins, which is the sum of the lengths of
            // all earlier steps.
            stepAlong[i] = acc;
            // Each step is measured on its own, and its duration is spread
            // over its points in proportion to distance.
            double[] d = new double[c.length()];   // within-step odometer
            for (int j = 1; j < c.length(); j++) {
                JSONArray a = c.getJSONArray(j - 1), b = c.getJSONArray(j);
                // GeoJSON coordinates are [lon, lat], so index 1 is the latitude.
                d[j] = d[j - 1] + Geo.metres(a.getDouble(1), a.getDouble(0), b.getDouble(1), b.getDouble(0));
            }
            double dist = c.length() == 0 ? 0 : d[c.length() - 1];
            double sec = s.optDouble("duration", 0);
            // Once any points are collected, a step's first point repeats the previous step's last
            // one, so it is skipped. For example, steps of 3 and 4 points give 3 + 3 = 6 points.
            int from = p.isEmpty() ? 0 : 1;   // two steps share a point
            for (int j = from; j < c.length(); j++) {
                JSONArray q = c.getJSONArray(j);
                double along = acc + d[j];
                // Time grows linearly with distance within a step. In a 200 m step that takes 20
                // s, a point 50 m in gets accT + 5 s; in a zero-length step every point gets accT.
                double t = accT + (dist > 0 ? sec * d[j] / dist : 0);
                p.add(new double[] { q.getDouble(1), q.getDouble(0), along, t });
            }
            acc += dist; accT += sec;
        }
        // With fewer than two points there is no line to follow or measure.
        if (p.size() < 2) throw new JSONException("no route");
        double[] lat = new double[p.size()], lon = new double[p.size()],
                 along = new double[p.size()], time = new double[p.size()];
        for (int i = 0; i < p.size(); i++) {
            lat[i] = p.get(i)[0]; lon[i] = p.get(i)[1]; along[i] = p.get(i)[2]; time[i] = p.get(i)[3];
        }
        return new Route(lat, lon, along, time, turns(steps, stepAlong, lat, lon, along));
    }

    private static List<Turn> turns(JSONArray steps, double[] stepAlong,
            double[] lat, double[] lon, double[] along) throws JSONException {
        List<Turn> out = new ArrayList<>();
        for (int i = 0; i < steps.length(); i++) {
            JSONObject s = steps.getJSONObject(i);
            JSONObject m = s.getJSONObject("maneuver");
            String type = m.optString("type"), mod = m.optString("modifier");
            // The road the step leads onto, and how much the bearing changes.
            String road = roadOf(s);
            double inBearing = m.optDouble("bearing_before", 0);
            double outBearing = m.optDouble("bearing_after", 0);
            // The bend is signed, positive to the right and negative to the left.
            double turn = turned(inBearing, outBearing);
            String kind = null;
            boolean roundabout = false;
            // Step types not listed below, such as depart or exit roundabout, produce no turn on
            // their own.
            switch (type) {
                case "turn":
                case "end of road":
                    // End of road always counts; a plain turn only from 25 degrees.
                    if (type.equals("end of road") || Math.abs(turn) >= 25)
                        kind = fromModifier(mod);
                    break;
                case "arrive":
                    kind = "arrive";
                    break;
                case "continue":
                    // A bend in a road that kept its name is not a turn; a
                    // real change of direction under the same name is.
                    if (!mod.startsWith("slight") && Math.abs(turn) >= 45)
                        kind = fromModifier(mod);
                    break;
                case "fork":
                    // A fork with any other modifier, such as straight, gives no turn.
                    kind = mod.endsWith("left") ? "keep_left"
                         : mod.endsWith("right") ? "keep_right" : null;
                    break;
                case "off ramp":
                    // Any modifier that does not end in "left", straight included, gives
                    // exit_right.
                    kind = mod.endsWith("left") ? "exit_left" : "exit_right";
                    break;
                case "on ramp":
                    // A slight on-ramp becomes a keep instruction; sharper ones use the usual turn
                    // names.
                    kind = mod.startsWith("slight")
                         ? (mod.endsWith("left") ? "keep_left" : "keep_right")
                         : fromModifier(mod);
                    break;
                case "roundabout":
                case "rotary":
                case "roundabout turn":
                    // The direction of the whole circle: the heading coming
                    // in against the heading where it lets us out.
                    double into = stepAlong[i];
                    // Leaving on the road we came along needs a larger bend
                    // to count as a turn.
                    String came = i > 0 ? roadOf(steps.getJSONObject(i - 1)) : "";
                    // The exit is the first later step whose type starts with "exit r". Its start
                    // becomes the place where the outgoing heading is measured, and its road
                    // becomes the one announced. If no such step comes before the next roundabout,
                    // whose exit is not this one's, the heading is measured from the roundabout's
                    // own start.
                    for (int j = i + 1; j < steps.length(); j++) {
                        JSONObject ex = steps.getJSONObject(j);
                        String exType = ex.getJSONObject("maneuver").optString("type");
                        if (exType.matches("roundabout|rotary|roundabout turn")) break;
                        if (exType.startsWith("exit r")) {
                            into = stepAlong[j];
                            road = roadOf(ex);
                            break;
                        }
                    }
                    // Headings are taken over LOOK metres before and after.
                    double direction = turned(
                        heading(lat, lon, along, stepAlong[i] - LOOK, stepAlong[i]),
                        heading(lat, lon, along, into, into + LOOK));
                    // The threshold is 40 degrees, or 60 when the exit road is named and equals
                    // the road we came in on. So a 50-degree bend back onto the same road counts
                    // as straight on, while onto another road it counts as a turn.
                    if (Math.abs(direction) > (!road.isEmpty() && road.equals(came) ? STRAIGHT_SAME_ROAD : STRAIGHT)) {
                        roundabout = true;
                        // Bends over 150 degrees in either direction are U-turns; otherwise the
                        // sign gives the side.
                        kind = Math.abs(direction) > 150 ? "uturn" : direction > 0 ? "right" : "left";
                    }
                    break;
            }
            // A turn's position is the start of its step; for a roundabout that is where it is
            // entered, even though road names the exit.
            if (kind != null) out.add(new Turn(kind, roundabout, stepAlong[i], road));
        }
        return out;
    }

    /** Degrees of bend up to which a roundabout counts as straight on;
        more when leaving on the same road. LOOK is in metres. */
    static final double STRAIGHT = 40, STRAIGHT_SAME_ROAD = 60;
    private static final double LOOK = 80;

    private static String roadOf(JSONObject step) {
        // The name is used when the step has one, otherwise the ref; with neither, the result is
        // empty.
        return step.optString(step.optString("name").isEmpty() ? "ref" : "name");
    }

    /** Compass bearing between the points at two odometer readings. */
    private static double heading(double[] lat, double[] lon, double[] along, double from, double to) {
        double[] a = pointAt(lat, lon, along, from), b = pointAt(lat, lon, along, to);
        // East and north differences in a flat approximation, with the east difference scaled by
        // cos(latitude). atan2(east, north) gives 0 for north and 90 for east.
        return Math.toDegrees(Math.atan2(
            (b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0]));
    }

    private static double[] pointAt(double[] lat, double[] lon, double[] along, double d) {
        // i becomes the first index whose odometer reaches d, capped at the last point. The result
        // is interpolated between point i-1 and point i.
        int i = 1;
        while (i < along.length - 1 && along[i] < d) i++;
        // f is clamped to [0, 1], so a reading before the start or past the end gives an endpoint.
        // A zero-length segment gives its start.
        double f = along[i] - along[i - 1] > 0 ? Math.max(0, Math.min(1,
            (d - along[i - 1]) / (along[i] - along[i - 1]))) : 0;
        return new double[] { lat[i - 1] + f * (lat[i] - lat[i - 1]),
                              lon[i - 1] + f * (lon[i] - lon[i - 1]) };
    }

    private static String fromModifier(String mod) {
        switch (mod) {
            case "uturn": return "uturn";
            case "sharp left": return "sharp_left";
            case "sharp right": return "sharp_right";
            case "slight left": return "slight_left";
            case "slight right": return "slight_right";
            case "left": return "left";
            case "right": return "right";
            // Other modifiers, such as "straight", give null, so the step adds no Turn.
            default: return null;
        }
    }

    /** The bend between two bearings, from -180 to 180 degrees. */
    static double turned(double from, double to) {
        // Java's % keeps the sign of its operand, hence the +540. For example, turned(350, 10)
        // gives 20 and turned(10, 350) gives -20.
        return ((to - from) % 360 + 540) % 360 - 180;
    }

    /** Where we are on the line: along it, and how far off it.
        Projected in planar metres around our own latitude. */
    Spot locate(double pLat, double pLon, int lastSegment) {
        // Search near the last known segment first; the whole route wins
        // only when it is far closer.
        Spot near = search(pLat, pLon, Math.max(0, lastSegment - 3),
            Math.min(lat.length - 1, lastSegment + 150));
        // The near window runs from 3 segments behind the last known segment to 150 ahead. The
        // whole route is searched only when the near match is more than 60 m off, and it wins only
        // at under half that distance. For example, near at 100 m and whole route at 40 m returns
        // the whole-route spot. A window that is empty leaves off at MAX_VALUE, which always
        // forces the full search.
        if (near.off > 60) {
            Spot any = search(pLat, pLon, 0, lat.length - 1);
            if (any.off < near.off * 0.5) return any;
        }
        return near;
    }

    private Spot search(double pLat, double pLon, int from, int to) {
        Spot s = new Spot(); s.off = Double.MAX_VALUE;
        // The position becomes the origin. 111320 m per degree of latitude, and per degree of
        // longitude shrunk by cos(latitude).
        double kx = 111320 * Math.cos(Math.toRadians(pLat)), ky = 111320;
        for (int i = from; i < to; i++) {
            double ax = (lon[i] - pLon) * kx, ay = (lat[i] - pLat) * ky;
            double bx = (lon[i + 1] - pLon) * kx, by = (lat[i + 1] - pLat) * ky;
            double dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
            // t is the origin's projection onto segment i, clamped to its ends; a zero-length
            // segment uses its start.
            double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / l2));
            double off = Math.hypot(ax + t * dx, ay + t * dy);
            // Segment i runs from point i to point i+1. On a tie the earlier segment is kept.
            if (off < s.off) { s.off = off; s.segment = i; s.along = along[i] + t * (along[i + 1] - along[i]); }
        }
        return s;
    }

    /** The router's time estimate at an odometer reading, interpolated
        between points. */
    double secondsAt(double d) {
        // Readings before the start give 0, and readings past the end give the total time.
        if (d <= 0) return 0;
        if (d >= along[along.length - 1]) return time[time.length - 1];
        int lo = 0, hi = along.length - 1;
        // The loop keeps along[lo] <= d < along[hi] true until the two indices are next to each
        // other.
        while (hi - lo > 1) { int mid = (lo + hi) / 2; if (along[mid] <= d) lo = mid; else hi = mid; }
        double span = along[hi] - along[lo];
        // For example, along 100 to 200 with time 10 to 30 and d = 150 gives 20.
        return time[lo] + (span > 0 ? (time[hi] - time[lo]) * (d - along[lo]) / span : 0);
    }

    /**
     * along is the odometer of the nearest point on the line, off is the distance to it in metres,
     * and segment is the index of its start point.
     */
    static final class Spot { double along, off; int segment; }
}
