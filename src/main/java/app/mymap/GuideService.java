/*
 * Runs spoken guidance to one destination as a foreground location service. onStartCommand takes
 * the destination from the intent, builds a Guide from the voice.json words for the chosen
 * language, starts text-to-speech and subscribes to GPS fixes once a second. Each fix goes to
 * onLocationChanged, which asks for a route on a background thread when there is none or the guide
 * has strayed, otherwise feeds the position to the Guide, then refreshes the notification. The
 * Guide's sentences come back through say, which holds them until the voice is initialised and
 * takes ducking audio focus for each one. The static running and watcher fields are shared with
 * the map screen, and end clears running and stops the service.
 */
package app.mymap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speaks the way while a route is being followed.  It runs as a foreground service with the
 * location type, so position fixes keep coming with the screen off.  The route, the position
 * and the corrections all go through the same Guide the map screen shows.
 */
public final class GuideService extends Service implements LocationListener {

    private static final String CHANNEL = "guide";
    /**
     * One id for startForeground and every later notify, so each update replaces the same
     * notification.
     */
    private static final int NOTE = 41;
    /**
     * Sent by the notification's Stop button and handled at the top of onStartCommand.
     */
    private static final String STOP = "app.mymap.STOP";

    // The guide currently running, or null.
    static GuideService running;
    static Runnable watcher; // how the map learns that something about the guidance changed

    /**
     * Null until the first start command has loaded the words, and onLocationChanged ignores fixes
     * until then.
     */
    Guide guide;
    boolean muted;
    String destination = "";
    String problem = ""; // why there is no route yet, shown in the notification and by the map
    private LocationManager locations;
    private Location last;
    private double toLat, toLon;
    private boolean asking; // a route request is on, so a second correction waits for the first
    private long askedAt; // when the last one was asked - a dead server must not be asked forever
    private AudioFocusRequest focus;
    private AudioManager audio;
    private TextToSpeech voice;
    private boolean voiceReady;
    /**
     * Counter behind the utterance ids "g0", "g1" and so on.
     */
    private int spoken;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field so the same Runnable can be removed again by a new start or by end.
     */
    private final Runnable arrivedStop = this::end;
    /**
     * Set once arrival has scheduled the stop, so later fixes at the destination do not post it
     * again.
     */
    private boolean ending;
    private final List<String> toSay = new ArrayList<>(); // spoken the moment the voice is there
    private String locale = "";
    private String noteText = "";

    static void start(Context context, double lat, double lon, String name) {
        // Starting this way obliges the service to call startForeground soon, which onStartCommand
        // does before loading the voice or asking for location.
        context.startForegroundService(new Intent(context, GuideService.class)
                .putExtra("lat", lat).putExtra("lon", lon).putExtra("name", name));
    }

    static void stop(Context context) {
        // Acts on the live instance directly instead of sending an intent; nothing happens when no
        // guide runs.
        if (running != null) running.end();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A fresh request while one is running is a new destination, a stop is a stop.
        if (intent == null || STOP.equals(intent.getAction())) {
            end();
            return START_NOT_STICKY;
        }
        // Missing extras fall back to 0 for both coordinates.
        toLat = intent.getDoubleExtra("lat", 0);
        toLon = intent.getDoubleExtra("lon", 0);
        final String given = intent.getStringExtra("name");
        this.destination = given == null ? "" : given;

        final NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with the same values does nothing, so repeating
        // this on each start is harmless.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Guidance", NotificationManager.IMPORTANCE_LOW));
        noteText = "Looking for the way…";
        try {
            // The variant that names the location type only exists from API 29 on.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTE, note(noteText), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTE, note(noteText));
            }
        } catch (SecurityException e) {
            // No permission shows up as one of these - the one thing allowed is to end.
            end();
            return START_NOT_STICKY;
        }
        running = this;

        final SharedPreferences prefs = getSharedPreferences(SettingsShare.PREFS, MODE_PRIVATE);
        final String code = voiceLanguage(prefs);
        try {
            final JSONObject voices = readVoice(this);
            // With "off" the English words are still loaded so a Guide exists; muted then keeps it
            // silent.
            final JSONObject words = voices.getJSONObject(code.equals("off") ? "en" : code);
            locale = words.getString("locale");
            guide = new Guide(words, this::say);
        } catch (IOException | JSONException bad) {
            throw new IllegalStateException("voice.json", bad); // built with the app
        }
        // Reminder interval in minutes, 5 when nothing was saved.
        guide.remindMinutes = prefs.getInt("remind", 5);
        muted = code.equals("off");
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        startVoice();

        // These resets let a new destination on a running service start clean: a pending auto-stop
        // is cancelled, an earlier request no longer blocks, and the 20 second wait starts over.
        main.removeCallbacks(arrivedStop);
        ending = false;
        asking = false;
        askedAt = 0;
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            locations.removeUpdates(this); // a service restart must not listen twice
            // Every 1000 ms with no minimum distance; fixes arrive on the main looper because this
            // runs on the main thread.
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            final Location known = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A cached fix is used only if younger than 60 seconds (60,000,000,000 ns), so the
            // first route does not start from a stale place.
            if (known != null && SystemClock.elapsedRealtimeNanos() - known.getElapsedRealtimeNanos() < 60000000000L) {
                onLocationChanged(known);
            }
        } catch (SecurityException | IllegalArgumentException denied) {
            // Without GPS access no fix ever arrives, so no route is asked for and this text is
            // what the notification and map show.
            problem = "The precise position is not allowed.";
        }
        tell();

        return START_NOT_STICKY;
    }

    /** The configured voice, or the phone's own language when nothing was chosen yet. */
    static String voiceLanguage(SharedPreferences prefs) {
        // A phone set to Swedish with no saved choice gets "sv"; any other phone language gets
        // "en".
        return prefs.getString("voice", Locale.getDefault().getLanguage().equals("sv") ? "sv" : "en");
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8; a missing file gives IOException,
     * bad JSON a JSONException.
     */
    static JSONObject readVoice(Context context) throws IOException, JSONException {
        try (InputStream in = context.getAssets().open("voice.json")) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            Store.copy(in, out);
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Called for each GPS fix, and also directly from onStartCommand with a cached fix and after a
     * route arrives.
     */
    @Override public void onLocationChanged(Location fix) {
        if (guide == null) return;
        last = fix;
        // Without a route there is nothing to follow yet, so the fix only serves as the start of a
        // request.
        if (guide.route == null) ask();
        else {
            // A missing speed is passed as 0 and a missing accuracy as 30; the time is
            // elapsedRealtime in milliseconds.
            guide.update(fix.getLatitude(), fix.getLongitude(),
                    fix.hasSpeed() ? fix.getSpeed() : 0, fix.hasAccuracy() ? fix.getAccuracy() : 30,
                    SystemClock.elapsedRealtime());
            // Leaving the route asks for a new one from this fix; ask's own guards keep this from
            // flooding the server.
            if (guide.strayed()) ask();
            if (guide.arrived && !ending) {
                ending = true;
                // Stop on its own a while after arriving.
                main.postDelayed(arrivedStop, 90_000);
            }
        }
        updateNote();
        tell();
    }

    private void ask() {
        // One request at a time, none while Tiles.offline is set, and none before a first fix
        // exists.
        if (asking || Tiles.offline || last == null) return;
        // Twenty seconds between tries - or every second fix, forever, at a dead server.
        if (askedAt != 0 && SystemClock.elapsedRealtime() - askedAt < 20_000) return;
        asking = true;
        askedAt = SystemClock.elapsedRealtime();
        // Uses the newest fix and the destination as they are now; later fixes do not change a
        // request already sent.
        final String url = Route.url(last.getLatitude(), last.getLongitude(), toLat, toLon);
        // The download runs off the main thread, and everything it produces is handed back through
        // main, so the fields are only touched there.
        new Thread(() -> {
            Route route = null;
            String why = "";
            try {
                route = Route.parse(download(url));
            } catch (IOException e) {
                why = "No answer from the route server - is the phone online?";
            } catch (JSONException e) {
                why = "No way to drive there was found.";
            }
            final Route result = route;
            final String reason = why;
            main.post(() -> {
                // A service that ended meanwhile drops the answer.
                if (running != this) return;
                asking = false;
                // On success reason is empty, which clears any earlier problem text.
                problem = reason;
                if (result != null) {
                    guide.setRoute(result);
                    // Replays the last fix so the new route gets a position at once instead of at
                    // the next fix; with a route now set it goes to update.
                    if (last != null) onLocationChanged(last);
                }
                updateNote();
                tell();
            });
        }).start();
    }

    /**
     * Returns the body for 200 and also for 400; any other status is an IOException, and so are
     * connect or read timeouts of 10 and 20 seconds.
     */
    private static String download(String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", Tiles.AGENT);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            final int code = connection.getResponseCode();
            if (code != 200 && code != 400) throw new IOException("answer " + code); // 400 carries the message
            // A 400 body is read from the error stream and passed on like a normal answer.
            try (InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                Store.copy(in, out);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Disconnects whether the body was read or an exception left the try.
            connection.disconnect();
        }
    }

    @Override public void onProviderEnabled(String provider) {}

    @Override public void onProviderDisabled(String provider) {}

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    private void startVoice() {
        // Shuts down an earlier engine so a restart does not keep two, and voiceReady goes false
        // so new lines queue.
        if (voice != null) voice.shutdown();
        voiceReady = false;
        voice = new TextToSpeech(getApplicationContext(), status -> {
            // onDestroy nulls voice, so an engine that finishes starting after the service is gone
            // does nothing.
            if (status != TextToSpeech.SUCCESS || voice == null) return;
            // Spoken as navigation guidance; other audio is ducked while a sentence plays.
            final AudioAttributes how = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            voice.setAudioAttributes(how);
            // A negative result means missing language data or an unsupported language; voiceReady
            // stays false and lines keep collecting in toSay.
            if (voice.setLanguage(Locale.forLanguageTag(locale)) < 0) {
                problem = "The phone has no voice for this language - see the speech settings.";
                tell();
                return;
            }
            // Focus is built only here, so say can rely on it once voiceReady is true.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(how).build();
            voice.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                // These callbacks come from the speech engine's thread, which is why quiet posts
                // to main.
                @Override public void onDone(String id) {
                    quiet();
                }
                @Override public void onError(String id) {
                    quiet();
                }
            });
            voiceReady = true;
            // Queued lines are spoken in the order they were given.
            for (String line : toSay) say(line);
            toSay.clear();
        });
    }

    /** Music may fade back in, and not too soon - a second sentence may already be waiting. */
    private void quiet() {
        main.post(() -> {
            // Focus is let go only when nothing is speaking, since QUEUE_ADD may have started the
            // next sentence already.
            if (voice != null && !voice.isSpeaking() && audio != null && focus != null)
                audio.abandonAudioFocusRequest(focus);
        });
    }

    private void say(String line) {
        Log.i("MyMap", "say: " + line); // the only trace there is of what was meant to be heard
        // Muted lines are dropped, not queued, so unmuting does not replay what was missed.
        if (muted) return;
        if (!voiceReady) {
            toSay.add(line);
            return;
        }
        audio.requestAudioFocus(focus);
        // QUEUE_ADD keeps sentences from cutting each other off, and each gets its own id so
        // onDone and onError report it.
        voice.speak(line, TextToSpeech.QUEUE_ADD, null, "g" + spoken++);
    }

    /** Silences the voice without throwing away the way or the corrections. */
    void setMuted(boolean off) {
        muted = off;
        // stop drops the current sentence and everything queued behind it.
        if (off && voice != null) voice.stop();
        tell();
    }

    private Notification note(String text) {
        // Request codes 0 and 1 keep the open and stop PendingIntents apart.
        final PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        final PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, GuideService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_pin)
                .setContentTitle("To " + destination)
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
                .build();
    }

    /** Changes only when there is something new to read, or it would update with every fix. */
    private void updateNote() {
        // The problem text wins over everything, then waiting for a route, then arrival, and only
        // then distance and time left.
        final String text = !problem.isEmpty() ? problem
                : guide.route == null ? "Looking for the way…"
                : guide.arrived ? "You are there."
                : Geo.distance(guide.left) + " · " + Guide.shortTime(guide.secondsLeft);
        // Repeated fixes usually produce the same text, and then nothing is posted.
        if (text.equals(noteText)) return;
        noteText = text;
        getSystemService(NotificationManager.class).notify(NOTE, note(text));
    }

    private void tell() {
        if (watcher != null) watcher.run();
    }

    private void end() {
        // Reached from the Stop button, stop(), the arrival timer and a failed start; running is
        // cleared early so a route answer still on its way is dropped.
        main.removeCallbacks(arrivedStop);
        running = null;
        if (locations != null) try {
            locations.removeUpdates(this);
        } catch (SecurityException ignored) {}
        // true also removes the notification.
        stopForeground(true);
        stopSelf();
        // Runs last so the map already sees running as null.
        tell();
    }

    @Override public void onDestroy() {
        if (running == this) running = null; // end() may not have run
        if (voice != null) voice.shutdown();
        voice = null;
        // Gives back focus in case a sentence was still holding it.
        if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
        super.onDestroy();
    }
}
