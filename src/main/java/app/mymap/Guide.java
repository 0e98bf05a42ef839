/*
 * Follows a moving position along a Route and decides what to say. setRoute resets all per-route
 * state and must come first; each update then locates the position, starting from the last matched
 * segment. It counts off-route readings and refreshes the pace factor, then recomputes metres and
 * scaled seconds to the next turn and to the end. announce speaks at most one utterance through
 * Voice. Text comes from a JSON table whose keys fall back to themselves and whose placeholders
 * such as {d} are replaced. The package-visible fields are the state that other classes read.
 */
package app.mymap;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** The follower: keeps you on the line, measures your pace against the
 *  plan, and decides what the voice should say.
 *
 *  Positions and time are handed in, words are handed out through the
 *  Voice interface. */
final class Guide {

    /**
     * The only way words leave this class.
     */
    interface Voice { void say(String words); }

    /**
     * Phrase table; a missing key is spoken as the key itself.
     */
    private final JSONObject words;
    private final Voice voice;

    /**
     * Null until setRoute; update does nothing while it is null.
     */
    Route route;
    /**
     * Last matched segment, handed to locate as the place to start searching.
     */
    private int segment;

    /** Announcements already made, keyed by turn index and kind
     *  ("now", "soon", "remind"). */
    private final Set<String> said = new HashSet<>();

    /** Readings of time against planned seconds along the route over the
     *  last five minutes; the basis for the pace factor. */
    private final ArrayDeque<double[]> pace = new ArrayDeque<>();
    /**
     * Planned seconds are multiplied by this; it is not reset by setRoute, so a new route starts
     * with the pace already measured.
     */
    double factor = 1.0;

    /**
     * Index of next in route.turns; also the prefix of the keys in said.
     */
    private int nextIndex;
    Route.Turn next;

    /**
     * Metres to the end; toNext is metres to the next turn. Both seconds fields are already scaled
     * by factor.
     */
    double left;
    double toNext;
    double secondsLeft;
    double secondsToNext;
    double speed;
    boolean arrived;
    /**
     * 0 turns reminders off.
     */
    int remindMinutes;

    /** True while the GPS places you too far from the line. */
    boolean offRoute;
    /**
     * Consecutive off-line readings taken while moving.
     */
    private int strayed;

    private boolean started;
    /**
     * Set when a route replaces an earlier one, so the next fix says "newroute" rather than
     * nothing.
     */
    private boolean newRoute;

    Guide(JSONObject words, Voice voice) {
        this.words = words;
        this.voice = voice;
    }

    void setRoute(Route r) {
        // True only if a route was already set before this call.
        newRoute = route != null;
        route = r;
        said.clear();
        pace.clear();
        offRoute = false;
        strayed = 0;
        nextIndex = 0;
        segment = 0;
        arrived = false;
        left = r.length();
        secondsLeft = r.seconds() * factor;
        next = r.turns.isEmpty() ? null : r.turns.get(0);
        // With no turns, the whole route counts as the way to the next point.
        toNext = next == null ? left : next.at;
        secondsToNext = next == null ? secondsLeft : r.secondsAt(next.at) * factor;
    }

    void update(double lat, double lon, double speedMs, double accuracy, long now) {
        // Ignored before a route is set and after arrival.
        if (route == null || arrived) return;
        speed = speedMs;

        Route.Spot spot = route.locate(lat, lon, segment);

        // Too far off the line. A single glitch must not decide that: only
        // several such readings while moving count as off the route.
        if (spot.off > Math.max(60, 1.5 * accuracy)) {
            // Readings at 1 m/s or less neither add to nor reset the count.
            if (speed > 1) strayed++;
            offRoute = strayed >= 4;
            // Returning early leaves distances, segment and pace as they were.
            return;
        }
        strayed = 0;
        offRoute = false;
        segment = spot.segment;

        // Pace is measured in planned seconds along the route, not in metres.
        measurePace(route.secondsAt(spot.along), now);

        left = Math.max(0, route.length() - spot.along);
        secondsLeft = Math.max(0, route.seconds() - route.secondsAt(spot.along)) * factor;

        // Rescanned from 0 on every fix: a turn stays next until passed by more than 20 m, and the
        // last turn is never passed. With turns at 100 and 500 m and along = 125, nextIndex is 1.
        nextIndex = 0;
        while (nextIndex < route.turns.size() - 1
                && route.turns.get(nextIndex).at < spot.along - 20) nextIndex++;
        next = route.turns.isEmpty() ? null : route.turns.get(nextIndex);
        toNext = next == null ? left : Math.max(0, next.at - spot.along);
        secondsToNext = next == null ? secondsLeft
                : Math.max(0, route.secondsAt(next.at) - route.secondsAt(spot.along)) * factor;

        // The first fix on the first route speaks the full distance and time. A fix after a route
        // change only says "newroute".
        if (!started) {
            started = true;
            voice.say(fill("start", "{d}", spokenDistance(left), "{t}", spokenTime(secondsLeft)));
        } else if (newRoute) {
            voice.say(word("newroute"));
        }
        newRoute = false;

        // Without turns, arrival is within 40 m of the end.
        if (next != null) announce(spot.along);
        else if (left < 40) arrived = true;
    }

    /** Say at most one new thing each time: the turn itself, a warning
     *  ahead, or a reminder; two close turns are joined with "then". */
    private void announce(double along) {
        boolean arrive = next.kind.equals("arrive");
        // Announce-now distance: at least 40 m, else 5 s of travel. For the arrival, 4 s capped at
        // 80 m; 15 m/s gives 75 m for a turn and 60 m for the arrival.
        double soonAt = Math.max(40, arrive ? Math.min(80, speed * 4) : speed * 5);
        // Warning distance: 300 m or 20 s of travel; 20 m/s gives 400 m.
        double aheadAt = Math.max(300, speed * 20);
        // Keys include the turn index, which is safe because setRoute clears said.
        String key = nextIndex + ":";

        if (toNext <= soonAt) {
            // Saying "now" also marks "soon" and "remind", so neither follows it.
            if (said.add(key + "now")) {
                said.add(key + "soon");
                said.add(key + "remind");
                String s = phrase(next);
                // A following turn within 150 m, and not the arrival, is joined. Its "soon" is
                // marked, and within 60 m its "now" as well, so it is not spoken twice.
                if (!arrive && nextIndex + 1 < route.turns.size()
                        && route.turns.get(nextIndex + 1).at - next.at < 150
                        && !route.turns.get(nextIndex + 1).kind.equals("arrive")) {
                    s = fill("then", "{x}", s, "{y}", phrase(route.turns.get(nextIndex + 1)));
                    said.add((nextIndex + 1) + ":soon");
                    if (route.turns.get(nextIndex + 1).at - next.at < 60)
                        said.add((nextIndex + 1) + ":now");
                }
                voice.say(sentence(s));
            }
            // Arrival is set once the position is within soonAt of the arrive turn.
            if (arrive) arrived = true;
        } else if (toNext <= aheadAt) {
            // The warning needs more than twice soonAt; with soonAt 40 m it is spoken only beyond
            // 80 m. If no fix falls in that window, the warning is skipped.
            if (toNext > soonAt * 2 && said.add(key + "soon")) {
                said.add(key + "remind");
                String d = spokenDistance(toNext);
                voice.say(sentence(arrive ? fill("arrive_in", "{d}", d)
                        : fill("in", "{d}", d, "{x}", phrase(next))));
            }
        } else if (remindMinutes > 0 && secondsToNext <= remindMinutes * 60
                && !said.contains(key + "remind")) {
            double from = nextIndex == 0 ? 0 : route.turns.get(nextIndex - 1).at;
            double stretch = (route.secondsAt(next.at) - route.secondsAt(from)) * factor;
            // Marked before the test below, so each turn is checked for a reminder only once.
            said.add(key + "remind");
            // only remind when the stretch to the turn is clearly longer
            // than the reminder time
            if (stretch > remindMinutes * 60d + 90 && secondsToNext > 45) {
                // Rounded minutes, never below 1.
                String n = String.valueOf(Math.max(1, Math.round(secondsToNext / 60.0)));
                voice.say(sentence(arrive ? fill("remind_arrive", "{n}", n)
                        : fill("remind", "{n}", n, "{x}", phrase(next))));
            }
        }
    }

    /**
     * Same value as the offRoute field.
     */
    boolean strayed() {
        return offRoute;
    }

    /** The pace factor: real time over planned time for the stretch
     *  covered in the last five minutes. */
    private void measurePace(double along, long now) {
        // Each entry is {time in ms, planned seconds along}.
        pace.addLast(new double[]{now, along});
        while (pace.size() > 1 && now - pace.peekFirst()[0] > 300_000) pace.removeFirst();

        double[] oldest = pace.peekFirst();
        double actual = (now - oldest[0]) / 1000.0;
        double planned = along - oldest[1];
        // Needs 60 s real and 30 s planned; otherwise factor stays. Example: 90 s real over 60 s
        // planned gives 1.5; 150 over 60 gives 2.5, clamped to 1.60.
        if (actual < 60 || planned < 30) return;
        factor = Math.max(0.75, Math.min(1.60, actual / planned));
    }

    // ---- words ----------------------------------------------------------

    private String phrase(Route.Turn t) {
        String s = word(t.kind);
        // Roundabout turns are wrapped in the "roundabout" phrase.
        return t.roundabout ? fill("roundabout", "{x}", s) : s;
    }

    private String word(String key) {
        return words.optString(key, key);
    }

    private String fill(String key, String... pairs) {
        String s = word(key);
        // Arguments come as placeholder/value pairs; an odd last one is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) s = s.replace(pairs[i], pairs[i + 1]);
        return s;
    }

    private static String sentence(String s) {
        if (s.isEmpty()) return s;
        String u = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        // Capitalises the first letter and ensures a closing period.
        return u.endsWith(".") ? u : u + ".";
    }

    /** Spoken distance; precise when near, rounder when far off. */
    String spokenDistance(double m) {
        // 10 m steps, never below 10: 4 m says 10, 137 says 140.
        if (m < 200) return word("m").replace("{n}", String.valueOf(Math.max(10, Math.round(m / 10) * 10)));
        // 50 m steps: 620 says 600.
        if (m < 950) return word("m").replace("{n}", String.valueOf(Math.round(m / 50) * 50));
        double km;
        // Half-kilometre steps under 9.5 km: 2300 gives round(4.6) = 5, so 2.5; 950 gives
        // round(1.9) = 2, so 1.0 and "one_km".
        if (m < 9500) km = Math.round(m / 500) / 2.0;
        else km = Math.round(m / 1000);

        if (km == 1.0) return word("one_km");
        // Whole numbers lose the decimal; others use the "decimal" word in place of the dot.
        String n = km == Math.floor(km) ? String.valueOf((long) km)
                : String.format(Locale.US, "%.1f", km).replace(".", word("decimal"));
        return word("km").replace("{n}", n);
    }

    /** Spoken time in minutes, or hours and minutes. */
    String spokenTime(double seconds) {
        // At least one minute; 125 min gives the "h" phrase for 2, "and", and 5 minutes.
        long min = Math.max(1, Math.round(seconds / 60.0));
        if (min < 60) return min == 1 ? word("one_min") : word("min").replace("{n}", String.valueOf(min));
        long h = min / 60;
        String hs = h == 1 ? word("one_h") : word("h").replace("{n}", String.valueOf(h));
        if (min % 60 == 0) return hs;
        return hs + " " + word("and") + " " + word("min").replace("{n}", String.valueOf(min % 60));
    }

    /** Time on the screen. */
    static String shortTime(double seconds) {
        // 3725 s rounds to 62 min, shown as "1 h 02 min".
        long min = Math.max(1, Math.round(seconds / 60.0));
        if (min < 60) return min + " min";
        return String.format(Locale.US, "%d h %02d min", min / 60, min % 60);
    }
}
