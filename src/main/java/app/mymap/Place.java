/*
 * Holds one saved map place and converts it to and from JSON, to share text, and to a yes-or-no
 * answer for a search query. Every category lookup goes through category(), which turns the cat id
 * into a row of id, emoji and short name, and falls back to the last row for ids it does not know.
 * fromJson restores a place written by toJson, but it clamps the stars and keeps only the photo
 * names that Store.safeName accepts.
 */
package app.mymap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A saved place. A "town" is a place of the area category rather than
    one of the ordinary categories. */
final class Place {
    /** Each category is id, emoji and a short name. */
    static final String[][] CATEGORIES = {
        {"fav",    "⭐", "Favourite"},
        {"food",   "🍽️", "Food"},
        {"cafe",   "☕", "Coffee"},
        {"shop",   "🛒", "Shop"},
        {"car",    "🚗", "Parking"},
        {"home",   "🏠", "Home"},
        {"nature", "🌳", "Nature"},
        {"see",    "📷", "To see"},
        {"people", "👤", "People"},
        {"other",  "📍", "Other"}
    };

    /** The fixed id of the parking spot. */
    static final String PARKING_ID = "parking";

    /** The "town" kind: an area rather than a single stop. */
    static final String[] TOWN = {"area", "🏘️", "Town"};

    /**
     * Each new place gets a random UUID string; fromJson replaces it with the stored id.
     */
    String id = UUID.randomUUID().toString();
    String name = "";
    String cat = "fav";
    String note = "";
    int stars;            // 0-5
    double lat, lon;
    /**
     * Inside this class only fromJson sets these, so a place that was just built keeps 0 in both.
     */
    long created, modified;
    /** Photo file names; see Store. */
    final List<String> photos = new ArrayList<>();
    /** Visit diary entries. */
    final List<String> visits = new ArrayList<>();

    /** The category with this id, the town kind, or "other" when unknown. */
    static String[] category(String id) {
        // TOWN is kept outside CATEGORIES, so its id has to be checked on its own first.
        if (TOWN[0].equals(id)) return TOWN;
        for (String[] c : CATEGORIES) if (c[0].equals(id)) return c;
        // Unknown and null ids both end here: equals(null) is false for every row, so
        // category("xyz") and category(null) both give the "other" row.
        return CATEGORIES[CATEGORIES.length - 1];
    }

    boolean isTown() { return TOWN[0].equals(cat); }

    String icon() { return category(cat)[1]; }

    /** Five stars, filled and empty. */
    String starText() {
        StringBuilder s = new StringBuilder();
        // Filled stars come first, so stars = 3 gives ★★★☆☆.
        for (int i = 0; i < 5; i++) s.append(i < stars ? '★' : '☆');
        return s.toString();
    }

    /** A share text: icon, name, stars, note and a map link. */
    String shareText() {
        StringBuilder s = new StringBuilder(icon()).append(' ').append(name);
        if (stars > 0) s.append("  ").append(starText());
        if (!note.isEmpty()) s.append('\n').append(note);
        // The map link always comes last, on its own line, after the optional note.
        return s.append('\n').append(Geo.showUrl(lat, lon)).toString();
    }

    /** Every word must be found in the name, the note or the category name. */
    boolean matches(String query) {
        // A null or blank query matches every place.
        if (query == null || query.trim().isEmpty()) return true;
        // The category's display name is searched, not its id, so "coffee" finds every place in
        // the cafe category.
        String hay = (name + " " + note + " " + category(cat)[2]).toLowerCase();
        // Each word is a substring test that must pass. For example, "caf mill" matches a place
        // named "Mill Road" with the note "nice cafe".
        for (String w : query.toLowerCase().trim().split("\\s+"))
            if (!hay.contains(w)) return false;
        return true;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
            .put("id", id).put("name", name).put("cat", cat).put("note", note)
            .put("stars", stars).put("lat", lat).put("lon", lon)
            .put("created", created).put("modified", modified)
            .put("photos", new JSONArray(photos))
            .put("visits", new JSONArray(visits));
    }

    /**
     * Only id, lat and lon are required, and a missing one throws JSONException. Every other field
     * falls back to a default.
     */
    static Place fromJson(JSONObject o) throws JSONException {
        Place p = new Place();
        p.id = o.getString("id");
        p.name = o.optString("name", "");
        // A stored place with no category becomes "other", not the "fav" that a new Place starts
        // with.
        p.cat = o.optString("cat", "other");
        p.note = o.optString("note", "");
        // Stars are clamped into 0 to 5, so 7 becomes 5 and -2 becomes 0.
        p.stars = Math.max(0, Math.min(5, o.optInt("stars", 0)));
        p.lat = o.getDouble("lat");
        p.lon = o.getDouble("lon");
        p.created = o.optLong("created");
        p.modified = o.optLong("modified");
        // Only photo names that Store considers safe are kept.
        JSONArray ph = o.optJSONArray("photos");
        // The null check is part of the loop condition, so a missing photos array leaves the list
        // empty.
        for (int i = 0; ph != null && i < ph.length(); i++)
            if (Store.safeName(ph.getString(i))) p.photos.add(ph.getString(i));
        JSONArray v = o.optJSONArray("visits");
        for (int i = 0; v != null && i < v.length(); i++)
            p.visits.add(v.getString(i));
        return p;
    }
}
