/*
 * Serves map tile bitmaps from a memory LRU at once, and on a miss queues the tile's coordinates
 * for two background worker threads. Each worker takes the newest queued tile and loads it from a
 * fresh disk file, or else over HTTP (saving the download to disk), or else from a stale disk
 * copy. On success the bitmap goes into memory and the callback is posted to the main thread, so
 * the caller can redraw and call get again. The queue, in-flight set and failure times are guarded
 * by this object's monitor; request and close wake waiting workers. A separate thread trims the
 * disk cache once per construction.
 */
package app.mymap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// OpenStreetMap raster tiles: memory LRU + disk cache + a worker pool that
// fetches in the background, so panning/zooming never blocks the UI.
final class Tiles {
    // Identifying User-Agent sent with every request to a server.
    static final String AGENT = "app.mymap/1.0 (Android)";
    /**
     * Filled in zoom, x, y order, the same order as key(), with Locale.US so the digits stay ASCII
     * whatever the device locale.
     */
    static String URL_FORM = "https://tile.openstreetmap.org/%d/%d/%d.png";
    // A tile older than this is re-fetched from the network; if that fails the
    // stale copy on disk is still used.
    private static final long KEEP_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * After a failed load, request ignores that tile for 15 s; get keeps returning null meanwhile.
     */
    private static final long RETRY_MS = 15_000;        // back-off after a failed fetch
    /**
     * 150 << 20 = 157,286,400 bytes.
     */
    private static final long CACHE_MAX = 150L << 20;   // ~150 MB on disk

    // When set, the network is skipped entirely and only the disk cache is used.
    static boolean offline;

    /**
     * Lets worker threads run the callback on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Budget and entry sizes are both in KB.
     */
    private final LruCache<String, Bitmap> memory;
    private final File dir;
    private final Runnable changed;
    /**
     * Pending {z, x, y} triples; workers take from the tail and overflow drops from the head.
     */
    private final ArrayDeque<int[]> wanted = new ArrayDeque<>();
    /**
     * Keys queued or being loaded, so a tile is never queued twice; a key leaves when its worker
     * finishes or it is dropped on overflow.
     */
    private final Set<String> busy = new HashSet<>();
    /**
     * Key to the time of its last failed load; a later success removes the entry.
     */
    private final Map<String, Long> failed = new HashMap<>();
    /**
     * Volatile because the worker loop reads it outside the lock.
     */
    private volatile boolean closed;

    Tiles(File cacheDir, Runnable onTileReady) {
        dir = cacheDir;
        changed = onTileReady;
        // Example: a 256 MB heap gives 262,144 / 6 = 43,690 KB; a 256×256 ARGB_8888 bitmap counts
        // as 256.
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 6);
        memory = new LruCache<String, Bitmap>(kb) {
            @Override protected int sizeOf(String k, Bitmap b) {
                return b.getByteCount() / 1024;
            }
        };
        // Two worker threads fetch tiles concurrently.
        for (int i = 0; i < 2; i++) {
            Thread t = new Thread(this::work, "tiles-" + i);
            t.setDaemon(true); // never delays process teardown
            t.start();
        }
        // Runs once, off the constructing thread, since it walks the whole cache directory.
        Thread p = new Thread(this::prune, "tiles-prune");
        p.setDaemon(true);
        p.start();
    }

    // Bitmap if already in memory; otherwise queue a fetch (changed is posted to the main thread once it lands).
    Bitmap get(int z, int x, int y) {
        Bitmap b = memory.get(key(z, x, y));
        // request filters duplicates and recent failures, so calling get on every draw adds no
        // repeat fetches.
        if (b == null) request(z, x, y);
        return b;
    }

    // Bitmap only if it is already in memory, never queues a fetch.
    Bitmap peek(int z, int x, int y) {
        return memory.get(key(z, x, y));
    }

    private static String key(int z, int x, int y) {
        // Used both as the memory key and as the relative disk path, so files land in zoom/x
        // directories.
        return z + "/" + x + "/" + y;
    }

    private synchronized void request(int z, int x, int y) {
        String k = key(z, x, y);
        Long last = failed.get(k);
        // Example: a failure at t=100,000 blocks a request at 110,000 (10,000 < 15,000) but allows
        // one at 116,000.
        if (busy.contains(k) || (last != null && System.currentTimeMillis() - last < RETRY_MS)) return;
        busy.add(k);
        wanted.addLast(new int[]{z, x, y});
        // Drop the oldest pending requests if we overflow; they can be requested again later.
        while (wanted.size() > 48) { int[] old = wanted.removeFirst(); busy.remove(key(old[0], old[1], old[2])); }
        // Wakes workers blocked in wait().
        notifyAll();
    }

    private void work() {
        while (!closed) {
            int[] t;
            synchronized (this) {
                while (wanted.isEmpty() && !closed) {
                    // An interrupt ends this worker thread.
                    try { wait(); } catch (InterruptedException e) { return; }
                }
                // Checked again after waking, because close() wakes every waiting worker.
                if (closed) return;
                t = wanted.removeLast(); // newest request first (most likely on screen)
            }
            String k = key(t[0], t[1], t[2]);
            // Done outside the lock so requests and the other worker are not held up during I/O.
            Bitmap b = load(t[0], t[1], t[2]); // disk first, then network
            synchronized (this) {
                busy.remove(k);
                if (b == null) failed.put(k, System.currentTimeMillis()); else failed.remove(k);
            }
            if (b != null) {
                // Stored before posting so the callback's get finds it in memory.
                memory.put(k, b);
                main.post(changed);
            }
        }
    }

    /** Disk cache hit if fresh; else network (and store); else stale disk as last resort. */
    private Bitmap load(int z, int x, int y) {
        File f = new File(dir, key(z, x, y) + ".png");
        boolean here = f.isFile();
        // Fresh means modified less than KEEP_MS ago; if decoding fails it falls through to the
        // network.
        if (here && System.currentTimeMillis() - f.lastModified() < KEEP_MS) {
            Bitmap b = BitmapFactory.decodeFile(f.getPath());
            if (b != null) return b;
        }
        // Static flag, read once per load, so it applies to every instance.
        if (!offline) {
            try {
                HttpURLConnection c = (HttpURLConnection)
                        new URL(String.format(Locale.US, URL_FORM, z, x, y)).openConnection();
                c.setRequestProperty("User-Agent", AGENT);
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                // Any status other than 200 falls through to the stale copy.
                if (c.getResponseCode() == 200) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    // Buffered so the same bytes can be decoded and written to disk.
                    try (InputStream in = c.getInputStream()) { Store.copy(in, bo); }
                    byte[] data = bo.toByteArray();
                    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Only data that decodes is written, so a bad response never replaces a cached
                    // tile.
                    if (b != null) {
                        File parent = f.getParentFile();
                        if (parent != null && (parent.isDirectory() || parent.mkdirs())) {
                            // Writing also resets lastModified, which is both the freshness clock
                            // and the prune order.
                            // A failed write, such as on a full disk, drops the half-written file
                            // but still shows the tile.
                            try (OutputStream os = new FileOutputStream(f)) { os.write(data); }
                            catch (IOException e) { f.delete(); }
                        }
                        return b;
                    }
                } else c.disconnect(); // frees the socket that the unread error body holds
            } catch (Exception ignored) {} // offline or transient: fall through
        }
        // A stale file is used whatever its age; null here makes the worker record a failure.
        return here ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    // Keep the on-disk cache bounded: delete oldest-modified tiles until under
    // CACHE_MAX.
    private void prune() {
        List<File> all = new ArrayList<>();
        collect(dir, all);
        long total = 0;
        for (File f : all) total += f.length();
        if (total <= CACHE_MAX) return;
        File[] fs = all.toArray(new File[0]);
        long[] t = new long[fs.length];
        // Times are read once so the sort compares fixed values even if workers rewrite files
        // meanwhile.
        for (int i = 0; i < fs.length; i++) t[i] = fs[i].lastModified();
        // Boxed indices because Arrays.sort with a comparator needs objects.
        Integer[] ord = new Integer[fs.length];
        for (int i = 0; i < fs.length; i++) ord[i] = i;
        Arrays.sort(ord, (p, q) -> Long.compare(t[p], t[q])); // oldest first
        // Goal is 117,964,800 bytes; e.g. a 160 MB cache loses its oldest files until it is at or
        // below that.
        final long goal = CACHE_MAX * 3 / 4; // hysteresis: drop below the cap
        for (int o : ord) {
            if (total <= goal) break;
            long len = fs[o].length();
            // Only bytes actually deleted are subtracted; a failed delete moves on to the next
            // file.
            if (fs[o].delete()) total -= len;
        }
    }

    private static void collect(File d, List<File> out) {
        File[] fs = d.listFiles();
        // listFiles returns null for a missing or unreadable directory, which adds nothing.
        if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory()) collect(f, out);
            else out.add(f);
        }
    }

    /**
     * Workers blocked in wait() return; one inside load finishes its tile first.
     */
    synchronized void close() { closed = true; notifyAll(); }
}
