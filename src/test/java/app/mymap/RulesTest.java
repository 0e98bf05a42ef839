/*
 * Unit checks of the rules beneath the screen tests: reading coordinates and geo links, matching
 * places and reading them back from JSON, store merge, tombstones, recovery and import, sync codes
 * and sealed data, route parsing and the guide's speech, settings sharing, and payee numbers. It
 * runs under Robolectric because Base64, SharedPreferences and the app's resources are Android
 * classes. way and answer build router answers with fixed geometry, so turn positions and spoken
 * distances can be traced from known coordinates.
 */
package app.mymap;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static app.mymap.JobsTest.place;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // ---- Geo ----

    @Test public void typedPairsAndGeoLinksAreRead() {
        // A semicolon also separates the pair and the outer spaces are trimmed. 95 is out of the
        // latitude range, so that pair gives null.
        assertArrayEquals(new double[]{57.95, 12.1}, Geo.parsePair(" 57.95; 12.10 "), 0);
        assertNull(Geo.parsePair("95, 12"));
        assertNull(Geo.parsePair("Mill Road"));
        assertArrayEquals(new double[]{57.9, 12.1}, Geo.parseGeo("geo:57.9,12.1"), 0);
        // %2C is an encoded comma; the coordinates come from q over the 0,0, and the label in
        // parentheses is dropped.
        assertArrayEquals(new double[]{57.9, 12.1}, Geo.parseGeo("geo:0,0?q=57.9%2C12.1(Home)"), 0);
        assertNull(Geo.parseGeo("geo:0,0"));
        assertNull(Geo.parseGeo("geo:1.2.3,4"));
        // A q latitude of 91 is out of range.
        assertNull(Geo.parseGeo("geo:0,0?q=91,12"));
        assertNull(Geo.parseGeo("https://example.com/?q=57.9,12.1"));
        // 437 gives 440 m, 2345 gives 2.3 km with one decimal, and 12600 gives whole kilometres,
        // 13 km.
        assertEquals(Arrays.asList("440 m", "2.3 km", "13 km"),
                Arrays.asList(Geo.distance(437), Geo.distance(2345), Geo.distance(12600)));
    }

    // ---- Place ----

    @Test public void placesMatchEveryWordAndReadBackWithinBounds() throws JSONException {
        Place p = place("Mill Road", 1, 2);
        p.note = "nice cafe";
        p.cat = "food";
        // The match ignores case and takes a part of a word: "caf" is found in the note and "MILL"
        // in the name; "pizza" matches nothing, so "mill pizza" fails.
        assertTrue(p.matches("caf MILL"));
        assertTrue(p.matches("food"));
        assertFalse(p.matches("mill pizza"));
        // An unknown category name falls back to the "other" entry; "area" gives the TOWN entry
        // itself.
        assertEquals("other", Place.category("xyz")[0]);
        assertEquals(Place.TOWN, Place.category("area"));
        // Reading back limits stars 7 to 5, drops the photo name that climbs out with "../", and
        // fills the missing cat with "other".
        JSONObject o = p.toJson().put("stars", 7).put("photos", new JSONArray().put("../x.jpg").put("a.jpg"));
        o.remove("cat");
        Place back = Place.fromJson(o);
        assertEquals(Arrays.asList(5, "other", List.of("a.jpg")), Arrays.asList(back.stars, back.cat, back.photos));
    }

    // ---- Store ----

    @Test public void mergeKeepsTheNewerPlaceBothVisitsAndLateEdits() throws Exception {
        Store s = store("merge");
        Place mine = place("Old", 1, 2);
        mine.visits.add("a");
        s.put(mine, 100);
        // A copy made through JSON keeps the id, so merge treats it as the same place.
        Place theirs = Place.fromJson(mine.toJson());
        theirs.name = "New";
        theirs.visits.set(0, "b");
        // Modified at 200, newer than the 100 stored, so its name wins while the visits of both
        // are kept, "a" then "b".
        theirs.modified = 200;
        Store.Doc d = new Store.Doc();
        d.places.add(theirs);
        assertTrue(s.merge(d));
        assertEquals("New", s.byId(mine.id).name);
        assertEquals(List.of("a", "b"), s.byId(mine.id).visits);
        // A second merge of the same doc changes nothing and returns false.
        assertFalse(s.merge(d));
        Store.Doc stale = new Store.Doc();
        // A deletion at 150 is older than the place's 200, so the place stays and the tombstone is
        // not kept.
        stale.deleted.put(mine.id, 150L);
        s.merge(stale);
        assertEquals(1, s.places.size());
        assertTrue(s.deleted.isEmpty());
        // At 300 the deletion is newer, and the place goes.
        stale.deleted.put(mine.id, 300L);
        s.merge(stale);
        assertTrue(s.places.isEmpty());
    }

    @Test public void parkingMovesOnePinAndSavingRevivesADeletedPlace() throws Exception {
        Store s = store("park");
        // The last argument is the date text that goes into the note, "Parked 2 May".
        s.park(1, 2, 100, "1 May");
        Place car = s.park(3, 4, 200, "2 May");
        assertEquals(1, s.places.size());
        assertEquals("Parked 2 May", car.note);
        s.delete(car);
        long tomb = s.deleted.get(Place.PARKING_ID);
        // Parking with time 0 after a delete still stamps the pin above the tombstone, so the pin
        // comes back and the tombstone is cleared.
        s.park(5, 6, 0, "3 May");
        assertTrue(s.byId(Place.PARKING_ID).modified > tomb);
        assertTrue(s.deleted.isEmpty());
    }

    @Test public void aBrokenListFallsBackToTheLastGoodOne() throws Exception {
        Store s = store("broken");
        s.put(place("First", 1, 2), 1);
        s.put(place("Second", 3, 4), 2);
        // Overwrites the list with cut-off JSON. The copy recovered holds only First, the state
        // before Second's save.
        Files.write(s.file.toPath(), "{\"places\":".getBytes());
        Store again = new Store(s.dir);
        // The unreadable file is kept aside under a name starting "places.unreadable-", and
        // problem says so.
        assertTrue(again.problem.startsWith("The list of places could not be read; it was kept as places.unreadable-"));
        assertEquals("First", again.places.get(0).name);
        assertEquals(1, again.places.size());
    }

    @Test public void importRejectsForeignAndDamagedFiles() throws Exception {
        Store s = store("import");
        // A zip with no places.json is refused as foreign; one whose place can't be read is
        // refused as damaged, and the store stays empty.
        IOException foreign = assertThrows(IOException.class, () -> s.importZip(zip("readme.txt", "hi")));
        assertEquals("This is not a MyMap backup.", foreign.getMessage());
        IOException damaged = assertThrows(IOException.class, () -> s.importZip(zip("places.json", "{\"places\":[{}]}")));
        assertEquals("The backup is damaged.", damaged.getMessage());
        assertTrue(s.places.isEmpty());
    }

    // ---- Sync ----

    @Test public void pairingCodesAreChecked() throws Exception {
        // A 20-character token and a 32-byte key encoded as URL-safe Base64 without line breaks.
        String token = "t".repeat(20), key = Base64.encodeToString(new byte[32], Base64.URL_SAFE | Base64.NO_WRAP);
        assertEquals("That is not a MyMap sync code.", failure("hello"));
        // "@@@" is not Base64.
        assertEquals("That sync code is damaged.", failure("MM1.@@@"));
        assertEquals("That sync code is damaged.", failure(code("http://example.com/", token, key)));
        assertEquals("That sync code is damaged.", failure(code("https://example.com/", "short", key)));
        assertEquals("That sync code is damaged.", failure(code("https://example.com/", token, "AAAA")));
        String ok = code("http://127.0.0.1:8642/sync", token, key);
        // A line break and a space put in after the ninth character are ignored, and the url gets
        // a trailing slash.
        assertEquals("http://127.0.0.1:8642/sync/", Sync.Code.parse(ok.substring(0, 9) + "\n " + ok.substring(9)).url);
    }

    @Test public void sealedDataOpensOnlyWithItsKeyAndName() throws Exception {
        byte[] key = new byte[32], other = new byte[32];
        other[0] = 1;
        // The name "doc" is bound into the box: a different key, a different name, or 5 bytes too
        // short to be a box all throw Fail.
        byte[] box = Sync.seal(key, "places".getBytes(), "doc");
        assertEquals("places", new String(Sync.open(key, box, "doc")));
        assertThrows(Sync.Fail.class, () -> Sync.open(other, box, "doc"));
        assertThrows(Sync.Fail.class, () -> Sync.open(key, box, "a.jpg"));
        assertThrows(Sync.Fail.class, () -> Sync.open(key, new byte[5], "doc"));
    }

    @Test public void aServerThatRefusesTheTokenIsTold() throws Exception {
        MapServer server = MapServer.start(0);
        try {
            Sync.Code c = Sync.Code.parse(server.code);
            // A 32-character token the server never issued, so the round fails with the server's
            // refusal.
            c.token = "x".repeat(32);
            Sync.Fail f = assertThrows(Sync.Fail.class, () -> Sync.round(c, store("refused"), JobsTest.DIRECT));
            assertEquals("The server does not accept this code.", f.getMessage());
        } finally {
            server.stop();
        }
    }

    // ---- Route and Guide ----

    @Test public void routesAreReadWithTheirTurns() throws Exception {
        // 0.009° of latitude is about 1 km (111 km per degree), so the left turn sits about 1000 m
        // in, within 5.
        Route r = Route.parse(way("turn", "left", 270));
        assertEquals(Arrays.asList("left", "arrive"), kinds(r));
        assertEquals(1000, r.turns.get(0).at, 5);
        // A bearing_after of 10 is hardly a bend from 0, so the step yields no turn despite its
        // "right" modifier.
        assertEquals(List.of("arrive"), kinds(Route.parse(way("turn", "right", 10))));
        // A fork bending 20° to the right becomes keep_right.
        assertEquals(Arrays.asList("keep_right", "arrive"), kinds(Route.parse(way("fork", "slight right", 20))));
        // A roundabout without an exit step of its own turns by its own bend and road, not by the next one's exit.
        r = Route.parse(answer(new double[][][] {{{59.0, 18.0}, {59.009, 18.0}}, {{59.009, 18.0}, {59.009, 17.991}},
                {{59.009, 17.991}, {59.018, 17.991}}, {{59.018, 17.991}, {59.0185, 17.991}},
                {{59.0185, 17.991}, {59.0185, 18.0}}, {{59.0185, 18.0}}}, new String[][] {{"depart", ""},
                {"roundabout", ""}, {"new name", ""}, {"roundabout", ""}, {"exit roundabout", ""}, {"arrive", ""}}, 0));
        // The first roundabout bends from north to west, a left onto Road 1; the second bends from
        // north to east, a right; the exit step adds no turn of its own.
        assertEquals(Arrays.asList("left", "right", "arrive"), kinds(r));
        assertEquals("Road 1", r.turns.get(0).road);
        // An answer without code Ok, or whose only leg has no steps, throws JSONException.
        assertThrows(JSONException.class, () -> Route.parse("{\"code\":\"NoRoute\"}"));
        assertThrows(JSONException.class, () -> Route.parse(new JSONObject(way("turn", "left", 270))
                .put("routes", new JSONArray("[{\"legs\":[{\"steps\":[]}]}]")).toString()));
    }

    @Test public void theGuideSpeaksTheStartTheTurnAndTheArrival() throws Exception {
        List<String> said = new ArrayList<>();
        Guide g = english(said::add);
        g.setRoute(Route.parse(way("turn", "left", 270)));
        // Trace: from 59.0 the route is about 1.0 km north plus about 0.5 km west (0.009° of
        // longitude at 59°), 1.5 km. 59.0073 lies about 190 m before the turn, 59.0089 about 11 m,
        // and the last point lies about 23 m short of the end.
        g.update(59.0, 18.0, 10, 5, 0);
        g.update(59.0073, 18.0, 10, 5, 60_000);
        g.update(59.0089, 18.0, 10, 5, 70_000);
        g.update(59.009, 17.9914, 10, 5, 120_000);
        assertEquals(Arrays.asList("1 point 5 kilometres to go, about 2 minutes", "In 190 metres, turn left.",
                "Turn left.", "You are there."), said);
        assertTrue(g.arrived);
    }

    @Test public void theGuideTellsStrayingOnlyAfterSeveralReadingsWhileMoving() throws Exception {
        Guide g = english(w -> { });
        g.setRoute(Route.parse(way("turn", "left", 270)));
        // The spot at 18.1 is about 5.7 km east of the route. Four readings with the third
        // argument 0 don't count as straying, and neither do three with 10 at 0 to 2000 ms; a
        // fourth at 4000 ms does.
        for (int i = 0; i < 4; i++) g.update(59.0, 18.1, 0, 5, i * 1000);
        assertFalse(g.strayed());
        for (int i = 0; i < 3; i++) g.update(59.0, 18.1, 10, 5, i * 1000);
        assertFalse(g.strayed());
        g.update(59.0, 18.1, 10, 5, 4000);
        assertTrue(g.strayed());
    }

    @Test public void distancesAndTimesAreSpokenRoundly() throws Exception {
        Guide g = english(w -> { });
        // 4 m is spoken as 10 metres, 620 as 600, 950 as one kilometre, 2300 rounds to 2.5
        // kilometres, and 12600 to 13.
        assertEquals(Arrays.asList("10 metres", "600 metres", "one kilometre", "2 point 5 kilometres", "13 kilometres"),
                Arrays.asList(g.spokenDistance(4), g.spokenDistance(620), g.spokenDistance(950),
                        g.spokenDistance(2300), g.spokenDistance(12600)));
        // 50 s is spoken as one minute; shortTime(3725) is 62 minutes and 5 seconds, written "1 h
        // 02 min".
        assertEquals(Arrays.asList("one minute", "one hour", "2 hours and 5 minutes", "1 h 02 min"),
                Arrays.asList(g.spokenTime(50), g.spokenTime(3600), g.spokenTime(125 * 60), Guide.shortTime(3725)));
    }

    // ---- SettingsShare ----

    @Test public void onlyListedSettingsWithAllowedValuesTravel() {
        // The flag is cleared first, so that only this read can set it.
        SettingsShare.changed = false;
        assertEquals(0, SettingsShare.read(app, "not json"));
        assertFalse(SettingsShare.changed);
        // Only voice and directionUp are taken: "phones", remind 121 and the unlisted key rest are
        // refused, giving 2.
        assertEquals(2, SettingsShare.read(app,
                "{\"screen\":\"phones\",\"voice\":\"sv\",\"remind\":121,\"rest\":\"yes\",\"directionUp\":true}"));
        assertTrue(SettingsShare.changed);
        SharedPreferences p = app.getSharedPreferences(SettingsShare.PREFS, Context.MODE_PRIVATE);
        assertEquals("sv", p.getString("voice", ""));
        assertFalse(p.contains("screen") || p.contains("remind") || p.contains("rest"));
        // write sends only listed keys with allowed values: remind 120 goes, rest stays out, and
        // no screen key is stored.
        p.edit().putInt("remind", 120).putString("rest", "on").commit();
        assertEquals("{\"voice\":\"sv\",\"remind\":120,\"directionUp\":true}", SettingsShare.write(app));
    }

    // ---- Pay ----

    @Test public void payeeNumbersAndMessagesAreCleaned() {
        // A leading 0 or 0046 becomes 46, while "12345" is too short and gives an empty number.
        assertEquals("46701234567", Pay.swishNumber("070-123 45 67"));
        assertEquals("46701234567", Pay.swishNumber("0046 70 123 45 67"));
        assertEquals("", Pay.swishNumber("12345"));
        // This number form keeps the leading plus, and null gives an empty number.
        assertEquals("+46701234567", Pay.vippsNumber("+46 70 123 45 67"));
        assertEquals("", Pay.vippsNumber(null));
        // "&" is removed, leaving two spaces between the words, and the ends are trimmed; 60
        // characters are cut to 50.
        assertEquals("Fika  kaka!", Pay.cleanMessage(" Fika & kaka! "));
        assertEquals(50, Pay.cleanMessage("x".repeat(60)).length());
        // "<>" cleans to nothing, so the url has no msg part.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567", Pay.swishUrl("0701234567", "<>"));
        // Decoded first, so that the JSON in the data url can be compared as plain text.
        assertEquals("swish://payment?data={\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false},"
                + "\"message\":{\"value\":\"Hi\",\"editable\":false}}",
                android.net.Uri.decode(Pay.swishDataUrl("0701234567", "Hi")));
    }

    // ---- helpers ----

    private Store store(String name) {
        return new Store(new File(app.getFilesDir(), name));
    }

    /** A guide with the English words that GuideService loads. */
    private Guide english(Guide.Voice voice) throws Exception {
        // The voice file that GuideService reads holds one set of words per language; "en" picks
        // the English one.
        return new Guide(GuideService.readVoice(app).getJSONObject("en"), voice);
    }

    /**
     * An in-memory zip with one entry holding the given text.
     */
    private static ByteArrayInputStream zip(String entry, String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return new ByteArrayInputStream(b.toByteArray());
    }

    /**
     * "MM1." followed by the URL-safe Base64 of a JSON object with u, t and k.
     */
    private static String code(String url, String token, String key) throws JSONException {
        return "MM1." + Base64.encodeToString(new JSONObject().put("u", url).put("t", token).put("k", key).toString()
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Returns the message of the Fail that parsing the code must throw.
     */
    private static String failure(String code) {
        return assertThrows(Sync.Fail.class, () -> Sync.Code.parse(code)).getMessage();
    }

    /** A router's answer: 1 km north from 59.0, 18.0, then a step of the given kind to the west, then arrival. */
    private static String way(String type, String modifier, double bearingAfter) throws JSONException {
        return answer(new double[][][] {{{59.0, 18.0}, {59.009, 18.0}}, {{59.009, 18.0}, {59.009, 17.991}}, {{59.009, 17.991}}},
                new String[][] {{"depart", ""}, {type, modifier}, {"arrive", ""}}, bearingAfter);
    }

    /** A router's answer with steps of the given kinds along the given points (lat, lon), named Road 0, Road 1
        and so on; the second step bends to bearingAfter. */
    private static String answer(double[][][] points, String[][] kinds, double bearingAfter) throws JSONException {
        // Each step lasts 60 s and is named Road i; only step 1 gets the given bearing_after.
        JSONArray steps = new JSONArray();
        for (int i = 0; i < kinds.length; i++) {
            JSONArray c = new JSONArray();
            // Coordinates are written longitude first, as GeoJSON orders them.
            for (double[] p : points[i]) c.put(new JSONArray().put(p[1]).put(p[0]));
            steps.put(new JSONObject().put("duration", 60).put("name", "Road " + i)
                    .put("geometry", new JSONObject().put("coordinates", c))
                    .put("maneuver", new JSONObject().put("type", kinds[i][0]).put("modifier", kinds[i][1])
                            .put("bearing_before", 0).put("bearing_after", i == 1 ? bearingAfter : 0)));
        }
        return new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(new JSONObject()
                .put("legs", new JSONArray().put(new JSONObject().put("steps", steps))))).toString();
    }

    /**
     * The kind of each turn, in route order.
     */
    private static List<String> kinds(Route r) {
        List<String> out = new ArrayList<>();
        for (Route.Turn t : r.turns) out.add(t.kind);
        return out;
    }
}
