/*
 * Keeps the place list, its tombstones and the set of unwanted photo names in memory, loaded once
 * by the constructor through read, parseDoc and take, and written back through save. Every change
 * path (put, park, delete, dropPhoto, importZip, and merge when something differed) edits the
 * three collections and then calls save, so memory and places.json stay in step. Doc is a detached
 * copy of the same three collections: parseDoc builds one from text, merge takes one from the
 * server, and signature compares two of them.
 */
package app.mymap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// On-device storage and merging. places.json is THE list: the backup,
// the sync document and the file the app reads at startup all carry the
// same content, so there is always a complete picture on the phone even
// with no connection. Every save goes through a temporary file which is
// synced to the flash and atomically renamed over the old one, after
// the previous file has been copied aside, so an interruption costs at
// most the change being made. Deletions are remembered (tombstones) so
// that a sync does not bring a deleted place back.
final class Store {

    /**
     * A parsed list kept apart from the store, so incoming data can be checked and compared before
     * anything local is touched.
     */
    static final class Doc {
        final List<Place> places = new ArrayList<>();
        final Map<String, Long> deleted = new TreeMap<>();
        final Set<String> gone = new TreeSet<>();   // photos no longer wanted
    }

    /**
     * Everything lives under dir: photo files in photoDir, the list in file, with the .tmp, .bak
     * and unreadable copies beside it.
     */
    final File dir, photoDir, file;
    final List<Place> places = new ArrayList<>();
    final Map<String, Long> deleted = new TreeMap<>();   // id -> when deleted
    final Set<String> gone = new TreeSet<>();   // photos no longer wanted
    /**
     * Stays empty unless load failed; only load sets it, and nothing clears it.
     */
    String problem = "";   // set when the file was unreadable

    /**
     * The photo directory is created before load, and load reports a broken list through problem
     * instead of throwing, so construction succeeds even with damaged data.
     */
    Store(File dir) {
        this.dir = dir;
        photoDir = new File(dir, "photos");
        file = new File(dir, "places.json");
        photoDir.mkdirs();
        load();
    }

    // A photo file name is exactly what the phone calls one itself,
    // nothing else - this check happens wherever data comes from files
    // or the server.
    static boolean safeName(String n) {
        return n != null && n.matches("[A-Za-z0-9_\\-]{1,80}\\.jpg");
    }

    /**
     * parseDoc either throws or returns a complete Doc, so take never adds half of a file.
     * Renaming the broken file aside also matters for save: with no places.json present, save
     * skips its backup copy, so the last good .bak survives. If the .bak fails too, the store
     * starts empty with problem set.
     */
    private void load() {
        places.clear();
        if (!file.exists()) return;
        try {
            take(read(file));
        } catch (IOException | JSONException e) {
            File aside = new File(dir, "places.unreadable-" + System.currentTimeMillis() + ".json");
            problem = file.renameTo(aside)
                    ? "The list of places could not be read; it was kept as " + aside.getName()
                    : "The list of places could not be read.";
            File bak = new File(dir, "places.json.bak");   // the last good state
            try {
                if (bak.exists()) take(read(bak));
            } catch (IOException | JSONException ignored) {
            }
        }
    }

    /**
     * Reads the whole file at once as UTF-8.
     */
    private static Doc read(File f) throws IOException, JSONException {
        return parseDoc(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Adds to the current collections rather than replacing them; load clears places first.
     */
    private void take(Doc d) {
        places.addAll(d.places);
        deleted.putAll(d.deleted);
        gone.addAll(d.gone);
    }

    /**
     * A missing "places" array throws and the text counts as unreadable, while "deleted" and
     * "gonePhotos" are optional. Gone names that fail safeName are dropped quietly; "../x.jpg",
     * for instance, never enters the set. Place.fromJson decides what each entry becomes.
     */
    static Doc parseDoc(String text) throws JSONException {
        JSONObject o = new JSONObject(text);
        Doc d = new Doc();
        JSONArray a = o.getJSONArray("places");
        for (int i = 0; i < a.length(); i++) d.places.add(Place.fromJson(a.getJSONObject(i)));
        JSONObject del = o.optJSONObject("deleted");
        // The iterator is null when there is no "deleted" object, and the loop condition then ends
        // at once.
        for (Iterator<String> it = del == null ? null : del.keys(); it != null && it.hasNext(); ) {
            String id = it.next();
            d.deleted.put(id, del.getLong(id));
        }
        a = o.optJSONArray("gonePhotos");
        for (int i = 0; a != null && i < a.length(); i++) if (safeName(a.getString(i))) d.gone.add(a.getString(i));
        return d;
    }

    /**
     * The deleted map and the gone set are sorted collections, so the same state always writes its
     * keys and names in the same order. toString(1) indents by one space.
     */
    String json() throws JSONException {
        JSONArray a = new JSONArray();
        for (Place p : places) a.put(p.toJson());
        JSONObject del = new JSONObject();
        for (Map.Entry<String, Long> e : deleted.entrySet()) del.put(e.getKey(), e.getValue());
        return new JSONObject().put("version", 1).put("places", a).put("deleted", del)
                .put("gonePhotos", new JSONArray(gone)).toString(1);
    }

    // What makes two lists identical, independent of order. Both the
    // server and local merges go by this to decide whether anything
    // really changed.
    static String signature(Doc d) throws JSONException {
        // Sorting by id makes place order irrelevant; deleted and gone are TreeMap and TreeSet, so
        // their toString output is already in order.
        List<Place> sorted = new ArrayList<>(d.places);
        sorted.sort((x, y) -> x.id.compareTo(y.id));
        StringBuilder b = new StringBuilder();
        for (Place p : sorted) b.append(p.toJson()).append('\n');
        return b.append(d.deleted).append('\n').append(d.gone).toString();
    }

    /**
     * Wraps the live collections in a Doc so the same comparison works for local and remote state.
     */
    String signature() throws JSONException {
        Doc d = new Doc();
        d.places.addAll(places);
        d.deleted.putAll(deleted);
        d.gone.addAll(gone);
        return signature(d);
    }

    // Every photo name that some place still uses.
    Set<String> referencedPhotos() {
        Set<String> s = new TreeSet<>();
        for (Place p : places) s.addAll(p.photos);
        return s;
    }

    // Merges another list from the server: union, the newer version of
    // the same place wins, the visits of both stay, and deletions win
    // over stale edits. Returns whether anything was changed (and
    // written).
    boolean merge(Doc other) throws IOException, JSONException {
        // Taken before any change, so the end result can be compared with it.
        String before = signature();
        // Insertion order keeps the local places first, then appends places that only the other
        // list has.
        Map<String, Place> all = new LinkedHashMap<>();
        for (Place p : places) all.put(p.id, p);
        for (Place p : other.places) {
            Place mine = all.get(p.id);
            if (mine == null) {
                all.put(p.id, p);
            } else {
                // A tie goes to the incoming copy: with both at modified 100, p wins. The winner's
                // visits are then replaced by the union of both sets.
                Place win = p.modified >= mine.modified ? p : mine;
                Set<String> visits = new TreeSet<>(mine.visits);
                visits.addAll(p.visits);
                win.visits.clear();
                win.visits.addAll(visits);
                all.put(p.id, win);
            }
        }
        // When both sides deleted the same id, the later deletion time is kept.
        for (Map.Entry<String, Long> e : other.deleted.entrySet())
            deleted.merge(e.getKey(), e.getValue(), Math::max);
        // A tombstone at 500 with the place modified at 600 is dropped and the place stays. With
        // the place modified at 500 it is removed, and its photos become unwanted.
        for (Iterator<Map.Entry<String, Long>> it = deleted.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            Place p = all.get(e.getKey());
            if (p == null) continue;
            if (p.modified > e.getValue()) it.remove();   // edited after the deletion: the edit wins
            else {
                all.remove(p.id);
                gone.addAll(p.photos);   // no place anymore, its photos too
            }
        }
        places.clear();
        places.addAll(all.values());
        // The remote unwanted names join in, then every name a surviving place still lists is
        // taken back out, and only what is left is deleted from disk.
        gone.addAll(other.gone);
        gone.removeAll(referencedPhotos());   // a kept place needs its photos
        for (String n : gone) new File(photoDir, n).delete();   // remove the files no longer wanted
        // The whole state is compared, not just the places, so new tombstones or gone names alone
        // also cause a save.
        boolean changed = !signature().equals(before);
        if (changed) save();
        return changed;
    }

    // Atomic on the file system level: an interrupted save leaves either
    // the old file or the new one, never half of one. The old file is
    // copied aside as the backup first, and the new one is synced to the
    // flash before the rename, so not even a power cut loses the list.
    void save() throws IOException {
        try {
            // The temporary name is fixed, so each save overwrites any leftover from an earlier
            // interrupted one.
            File tmp = new File(dir, "places.json.tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) {
                o.write(json().getBytes(StandardCharsets.UTF_8));
                // Forces the bytes onto storage before the rename makes them the live file.
                o.getFD().sync();
            }
            // The backup is taken from the current file just before it is replaced, so .bak always
            // holds the state before the latest save.
            if (file.exists())
                Files.copy(file.toPath(), new File(dir, "places.json.bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (JSONException e) {
            // JSON errors are wrapped so callers only handle IOException.
            throw new IOException(e);
        }
    }

    /**
     * A linear search; returns null when no place has the id.
     */
    Place byId(String id) {
        for (Place p : places) if (p.id.equals(id)) return p;
        return null;
    }

    // Saves a place (adding it if new) and revives it: any tombstone of
    // the id is cleared, and the modification time moves past it, so no
    // older sync can delete the record again.
    void put(Place p, long now) throws IOException {
        // The creation time is set only once, on the first put.
        if (p.created == 0) p.created = now;
        Long when = deleted.remove(p.id);
        // With a tombstone at 1000 and a clock reading 900, modified becomes 1001, so merge's
        // check p.modified > deletion keeps the place.
        p.modified = when == null ? now : Math.max(now, when + 1);
        Place old = byId(p.id);
        // The same object already in the list needs no replacing; a different object with the same
        // id takes the old one's position.
        if (old == null) places.add(p);
        else if (old != p) places.set(places.indexOf(old), p);
        // Names the place lists again leave the gone set, so the next merge does not delete their
        // files.
        gone.removeAll(p.photos);
        save();
    }

    // Removes a single photo file and marks its name as gone, so that
    // a sync removes it elsewhere too instead of bringing it back.
    void dropPhoto(String name) throws IOException {
        // The name is not removed from any place here. If a place still lists it, the next merge
        // takes it back out of gone.
        new File(photoDir, name).delete();
        gone.add(name);
        save();
    }

    // One fixed "my car" pin that is moved on every parking, to where
    // the car was just parked.
    Place park(double lat, double lon, long now, String when) throws IOException {
        // The fixed id "parking" means there is at most one such pin; it is created with name and
        // category on first use.
        Place p = byId(Place.PARKING_ID);
        if (p == null) {
            p = new Place();
            p.id = Place.PARKING_ID;
            p.name = "My car";
            p.cat = "car";
        }
        p.lat = lat;
        p.lon = lon;
        p.note = "Parked " + when;
        // put revives the pin if it was deleted, stamps the time and saves.
        put(p, now);
        return p;
    }

    void delete(Place p) throws IOException {
        // The lookup goes by id, so a stale copy passed in still deletes the current record.
        Place now = byId(p.id);
        if (now == null) return;
        places.remove(now);
        // The tombstone is later than the place's own version, so merge removes it. With modified
        // at 2000 and a clock at 1500, it becomes 2001.
        deleted.put(now.id, Math.max(System.currentTimeMillis(), now.modified + 1));
        gone.addAll(now.photos);
        save();
        for (String n : now.photos) new File(photoDir, n).delete();   // the list is saved first, then the files go
    }

    // Backup = this zip: the list and the photos of all places.
    void exportZip(OutputStream out) throws IOException {
        // The list comes first, then every photo file that exists for each place, stored under
        // "photos/". Closing the zip also closes out.
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("places.json"));
            try {
                z.write(json().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            z.closeEntry();
            for (Place p : places) {
                for (String n : p.photos) {
                    File f = new File(photoDir, n);
                    if (!f.isFile()) continue;
                    z.putNextEntry(new ZipEntry("photos/" + n));
                    try (InputStream in = new FileInputStream(f)) {
                        copy(in, z);
                    }
                    z.closeEntry();
                }
            }
        }
    }

    // Restore: merges places and photos into what is there; the place
    // with the newer version wins in the event of a conflict. Returns
    // {added, updated}.
    int[] importZip(InputStream in) throws IOException {
        // Only the places of the backup are used; its tombstones and gone names are ignored. A
        // photo is written only when no file of that name exists yet, so local photos are never
        // overwritten.
        List<Place> incoming = null;
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (n.equals("places.json")) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    copy(z, b);
                    try {
                        incoming = parseDoc(new String(b.toByteArray(), StandardCharsets.UTF_8)).places;
                    } catch (JSONException ex) {
                        throw new IOException("The backup is damaged.");
                    }
                } else if (n.startsWith("photos/") && safeName(n.substring(7))) {
                    File f = new File(photoDir, n.substring(7));
                    if (!f.exists()) try (OutputStream o = new FileOutputStream(f)) {
                        copy(z, o);
                    }
                }
            }
        }
        // A zip without places.json is rejected after its photos have already been copied.
        if (incoming == null) throw new IOException("This is not a MyMap backup.");
        int added = 0, updated = 0;
        for (Place p : incoming) {
            Place old = byId(p.id);
            if (old == null) {
                // A place that was deleted here is revived like in put: its tombstone goes and its
                // time moves past the deletion.
                Long when = deleted.remove(p.id);
                if (when != null) p.modified = Math.max(System.currentTimeMillis(), when + 1);
                places.add(p);
                added++;
            } else if (p.modified > old.modified) {
                places.set(places.indexOf(old), p);
                updated++;
            }
        }
        gone.removeAll(referencedPhotos());   // a place coming back wants its photos back too
        save();
        return new int[]{added, updated};
    }

    /**
     * Copies in 16 KiB blocks until read returns 0 or -1; it does not close either stream.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[16384];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
    }
}
