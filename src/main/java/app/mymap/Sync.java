/*
 * Runs one synchronisation between the Store and a remote service described by a pairing code.
 * Code.parse unpacks the URL, token and AES key; round fetches the encrypted doc, opens it, hands
 * the merge to Main so the store is touched only there, then moves photos both ways, uploads the
 * sealed doc against the fetched revision and finally deletes unwanted photos on the server.
 * Server does the HTTP calls with the token header, and Response turns any non-200 status into a
 * Fail with a user-facing message.
 */
package app.mymap;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The sync client. The server sees opaque ciphertext only: the place
// list and every photo are sealed with the AES-256-GCM key from the
// sync code before they leave the phone. The file name is bound as
// additional data, so the server cannot swap a sealed photo under
// another name either. A round is: download doc (decrypt, merge, save,
// diff photos both ways), then upload the merged doc with an optimistic
// revision check - a collision just starts the round over, up to four
// times, so two phones editing at the same moment do not lose data.
final class Sync {

    // An error shown to the user.
    static final class Fail extends IOException {
        /**
         * The message is the text the user sees.
         */
        Fail(String why) {
            super(why);
        }
    }

    // What the pairing code contains.
    static final class Code {
        /**
         * Empty until parse fills the fields from a valid code.
         */
        String url = "", token = "";
        byte[] key = new byte[0];

        static Code parse(String text) throws Fail {
            // All whitespace is removed, so a code broken over lines or with spaces still parses.
            String t = text == null ? "" : text.replaceAll("\\s", "");
            try {
                // The layout is "MM1." followed by base64url JSON with the fields u, t and k.
                if (!t.startsWith("MM1.")) throw new Fail("That is not a MyMap sync code.");
                JSONObject o = new JSONObject(new String(
                        Base64.decode(t.substring(4), Base64.URL_SAFE), StandardCharsets.UTF_8));
                Code c = new Code();
                c.url = o.getString("u");
                c.token = o.getString("t");
                c.key = Base64.decode(o.getString("k"), Base64.URL_SAFE);
                // Plain http is accepted only for loopback addresses. The key must be exactly 32
                // bytes for AES-256, and the token at least 20 characters.
                boolean local = c.url.startsWith("http://127.0.0.1") || c.url.startsWith("http://localhost");
                if (!(c.url.startsWith("https://") || local) || c.key.length != 32 || c.token.length() < 20)
                    throw new Fail("That sync code is damaged.");
                // The trailing slash lets paths such as "doc" be appended directly.
                if (!c.url.endsWith("/")) c.url += "/";
                return c;
            } catch (JSONException | IllegalArgumentException e) {
                // Base64.decode reports bad input as IllegalArgumentException, which ends up here
                // along with malformed JSON.
                throw new Fail("That sync code is damaged.");
            }
        }
    }

    private Sync() {
    }

    // nonce (12) | ciphertext+tag, with the file name as additional data
    static byte[] seal(byte[] key, byte[] plain, String name) throws Fail {
        try {
            // A fresh random nonce on each call. A 100-byte input gives 116 bytes with the 16-byte
            // tag, and 128 with the nonce in front.
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            c.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            byte[] locked = c.doFinal(plain);
            byte[] out = new byte[locked.length + 12];
            System.arraycopy(nonce, 0, out, 0, 12);
            System.arraycopy(locked, 0, out, 12, locked.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new Fail("Could not lock the data.");
        }
    }

    // The other way round: a wrong key, swapped blob or manipulated bit
    // fails the GCM tag here and is reported instead of importing junk.
    static byte[] open(byte[] key, byte[] data, String name) throws Fail {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is read from the first 12 bytes of data. Input shorter than that makes
            // GCMParameterSpec throw IllegalArgumentException, which is caught below.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, data, 0, 12));
            // The name must match the one used in seal, or doFinal fails the tag check.
            c.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            return c.doFinal(data, 12, data.length - 12);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Fail("This code does not fit the data on the server.");
        }
    }

    // How the round reaches the shared store: the task is run where the
    // store is used.
    interface Main {
        <T> T call(Callable<T> task) throws Exception;
    }

    // One sync round. Returns true when anything changed on the phone.
    // Throws Fail for every outcome worth telling the user.
    static boolean round(Code code, Store store, Main main) throws IOException {
        // Each pass of the loop starts over from a fresh GET, so a retry merges whatever the other
        // phone uploaded.
        Server server = new Server(code);
        boolean changed = false;
        for (int attempt = 0; attempt < 4; attempt++) {
            Response r = server.send("GET", "doc", null, -1);
            if (r.status != 200) throw r.fail();
            // An empty body from the server leaves this empty Doc in place.
            Store.Doc remote = new Store.Doc();   // fresh server: nothing there yet
            int rev = r.rev;
            if (r.data.length > 0) try {
                // The doc is opened with "doc" as its additional data, the same name used when it
                // is sealed below.
                remote = Store.parseDoc(new String(open(code.key, r.data, "doc"), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Fail("The data on the server is damaged.");
            }
            // Copied into effectively final locals so the lambda can use them.
            Store.Doc theirs = remote;
            boolean serverEmpty = r.data.length == 0;
            Merged m;
            try {
                // Every read of the store happens inside the task. The doc bytes, the photo set
                // and a copy of gone are carried out, so the network steps afterwards do not touch
                // the store.
                m = main.call(() -> {
                    Merged x = new Merged();
                    x.changed = store.merge(theirs);
                    // An empty server is always filled. Otherwise the doc goes up only when the
                    // merged state differs from the remote one.
                    x.push = serverEmpty || !store.signature().equals(Store.signature(theirs));
                    x.doc = store.json().getBytes(StandardCharsets.UTF_8);
                    x.photos = store.referencedPhotos();
                    x.gone = new HashSet<>(store.gone);
                    return x;
                });
            } catch (Exception e) {
                // Any failure while merging or saving becomes a user message.
                throw new Fail("Could not save on this phone: " + e.getMessage());
            }
            changed |= m.changed;
            // photos: upload what the merged doc wants the server to have,
            // download what it wants the phone to have
            Set<String> there = server.photos();
            for (String name : m.photos) {
                File f = new File(store.photoDir, name);
                // Photos present on both sides, or on neither, are left alone. Only the missing
                // side gets a copy.
                if (f.isFile() && !there.contains(name)) {
                    Response p = server.send("PUT", "photo/" + name,
                            seal(code.key, Files.readAllBytes(f.toPath()), name), -1);
                    if (p.status != 200) throw p.fail();
                } else if (!f.isFile() && there.contains(name)) {
                    Response p = server.send("GET", "photo/" + name, null, -1);
                    if (p.status != 200) throw p.fail();
                    // The download is written to a .part file and then moved, so a broken download
                    // never appears under the real name.
                    File tmp = new File(store.photoDir, name + ".part");
                    try (OutputStream o = new FileOutputStream(tmp)) {
                        o.write(open(code.key, p.data, name));
                    }
                    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    changed = true;
                }
            }
            if (m.push) {
                // The fetched revision is sent as X-MM-Base; a 409 means the server moved on in
                // between.
                Response p = server.send("PUT", "doc", seal(code.key, m.doc, "doc"), rev);
                if (p.status == 409) continue;   // someone was faster: download, merge, upload again
                if (p.status != 200) throw p.fail();
            }
            // Runs only after a successful upload or when no push was needed; the status of each
            // DELETE is not checked.
            for (String name : m.gone)   // place gone, photo with it
                if (there.contains(name)) server.send("DELETE", "photo/" + name, null, -1);
            return changed;
        }
        // Reached only after four 409 answers in a row.
        throw new Fail("The server is busy, try again.");
    }

    private static final class Merged {
        /**
         * Results carried out of the main task: whether the phone changed, whether to upload, and
         * the snapshots.
         */
        boolean changed, push;
        byte[] doc;
        Set<String> photos, gone;
    }

    // --- HTTP ---

    private static final class Response {
        /**
         * rev comes from X-MM-Rev and is 0 when the header is absent; data stays empty unless the
         * status was 200.
         */
        int status, rev;
        byte[] data = new byte[0];

        Fail fail() {
            if (status == 403) return new Fail("The server does not accept this code.");
            if (status == 429) return new Fail("Too many tries, wait a while.");
            if (status == 507) return new Fail("The space on the server is full.");
            if (status == 404) return new Fail("The sync service was not found on the server.");
            return new Fail("The server answered " + status + ".");
        }
    }

    private static final class Server {
        private final Code code;

        Server(Code code) {
            this.code = code;
        }

        Response send(String method, String path, byte[] body, int base) throws IOException {
            // A base below 0 sends no X-MM-Base header. Redirects are not followed, so the token
            // header is never sent to another address.
            HttpURLConnection c = (HttpURLConnection) new URL(code.url + path).openConnection();
            c.setRequestMethod(method);
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(60_000);
            c.setRequestProperty("User-Agent", Tiles.AGENT);   // the token goes elsewhere
            c.setRequestProperty("X-MM-Token", code.token);   // never in the URL
            if (base >= 0) c.setRequestProperty("X-MM-Base", String.valueOf(base));
            if (body != null) {
                c.setDoOutput(true);
                // With a fixed length the body is streamed rather than buffered whole by the
                // connection.
                c.setFixedLengthStreamingMode(body.length);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body);
                }
            }
            Response r = new Response();
            r.status = c.getResponseCode();
            // Only a 200 body is read; for other statuses the caller gets just the code.
            if (r.status == 200) {
                String rev = c.getHeaderField("X-MM-Rev");
                try {
                    r.rev = rev == null ? 0 : Integer.parseInt(rev);
                } catch (NumberFormatException e) {
                    throw new Fail("Strange answer from the server.");
                }
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    Store.copy(in, b);
                }
                r.data = b.toByteArray();
            } else c.disconnect();   // frees the socket that the unread error body holds
            return r;
        }

        Set<String> photos() throws IOException {
            // The answer is expected as JSON with a "photos" array of names; anything else is
            // reported as a strange answer.
            Response r = send("GET", "photos", null, -1);
            if (r.status != 200) throw r.fail();
            try {
                JSONArray a = new JSONObject(new String(r.data, StandardCharsets.UTF_8)).getJSONArray("photos");
                Set<String> out = new HashSet<>();
                for (int i = 0; i < a.length(); i++) if (Store.safeName(a.getString(i))) out.add(a.getString(i));   // only plain photo names
                return out;
            } catch (JSONException e) {
                throw new Fail("Strange answer from the server.");
            }
        }
    }
}
