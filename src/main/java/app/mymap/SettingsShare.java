/*
 * A content provider that answers only through call(). "export" returns chosen preferences from
 * the "mymap" file as JSON, and "import" writes checked values from JSON back into it. Both
 * directions go through the KEEP table and accepted, so only listed keys with the right type and
 * an allowed value move either way. The standard query, insert, update and delete methods return
 * null or 0.
 */
package app.mymap;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/** Exports and imports a few settings as JSON, for apps signed with the
    same key. */
public class SettingsShare extends ContentProvider {

    static final String PREFS = "mymap";

    @Override public boolean onCreate() { return true; }

    /** Set once an import has changed at least one setting. */
    static volatile boolean changed;

    @Override public Bundle call(String method, String arg, Bundle extra) {
        Context c = getContext();
        // This is the uid of the process that sent the call, so calls from inside this app pass
        // the first test.
        int caller = Binder.getCallingUid();
        // Only this app or one signed with the same key may call.
        if (caller != android.os.Process.myUid()
                && c.getPackageManager().checkSignatures(caller,
                    android.os.Process.myUid()) != android.content.pm.PackageManager.SIGNATURE_MATCH)
            throw new SecurityException("not one of my own apps");
        Bundle b = new Bundle();
        if ("export".equals(method)) {
            b.putString("json", write(c));
        } else if ("import".equals(method)) {
            // A missing bundle or a missing "json" key reaches read as null and gives a count of
            // 0.
            b.putInt("count", read(c, extra != null ? extra.getString("json") : null));
        } else return null;
        return b;
    }

    /** The settings that travel. */
    static final String[][] KEEP = {
        // Key, kind, valid values.
        {"screen", "s", "auto|phone|tablet"},
        {"voice", "s", "sv|en|off"}, {"remind", "i", "0-120"},
        {"rest", "b", ""}, {"directionUp", "b", ""},
    };

    static String write(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject o = new JSONObject();
        for (String[] k : KEEP) {
            // A stored value of the wrong type for its key is left out, because accepted rejects
            // it.
            Object v = prefs.getAll().get(k[0]);
            if (v == null) continue;
            try {
                if (accepted(k, v)) o.put(k[0], v);
            } catch (JSONException never) { throw new IllegalStateException(never); }
        }
        return o.toString();
    }

    static int read(Context c, String json) {
        if (json == null) return 0;
        // Unreadable input imports nothing.
        JSONObject o;
        // Text that is not a JSON object writes nothing.
        try { o = new JSONObject(json); } catch (JSONException e) { return 0; }
        SharedPreferences.Editor ed =
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        int n = 0;
        for (String[] k : KEEP) {
            Object v = o.opt(k[0]);
            if (v == null || !accepted(k, v)) continue;
            // These casts hold because accepted has already checked the type.
            if (k[1].equals("s")) ed.putString(k[0], (String) v);
            else if (k[1].equals("i")) ed.putInt(k[0], (Integer) v);
            else ed.putBoolean(k[0], (Boolean) v);
            n++;
        }
        // All accepted values go into one edit, which apply saves in the background.
        ed.apply();
        if (n > 0) changed = true;
        return n;
    }

    /** Of the right kind and within the valid values for its key. */
    private static boolean accepted(String[] k, Object v) {
        // KEEP kinds are "b" for boolean, "s" for a string that must fully match the regex, and
        // "i" for an integer within an inclusive range. For example, "phone" passes for screen but
        // "phones" does not.
        if (k[1].equals("b")) return v instanceof Boolean;
        if (k[1].equals("s")) return v instanceof String && ((String) v).matches(k[2]);
        if (!(v instanceof Integer)) return false;
        String[] range = k[2].split("-");
        int n = (Integer) v;
        // "0-120" splits into 0 and 120, so a remind value of 120 passes and 121 fails.
        return n >= Integer.parseInt(range[0]) && n <= Integer.parseInt(range[1]);
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
