/*
 * End-to-end tests that drive MainActivity under Robolectric through its own views, menus, dialogs
 * and toasts, with the tile, search and route addresses pointed at a MapServer on a free local
 * port. start resets the class-level settings before each test, and open builds the activity into
 * a. Helpers such as tap, menu, search, touch, fix and result turn a user's act into a view click,
 * touch events, a simulated GPS fix or a picker result, and each ends by idling the main looper so
 * that posted work runs. Work done on other threads is waited for with await, which keeps the
 * looper running while it polls.
 */
package app.mymap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job of shared/JOBS.md, run the way a user runs it: from the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
    /**
     * Started by the first start call and then kept for every later test in the class; port 0 lets
     * it take any free port, which start reads back.
     */
    static MapServer server;
    /** Runs a sync round's store work right where it is, as a second phone without a screen. */
    static final Sync.Main DIRECT = new Sync.Main() {
        // Calls the task on the caller's own thread and passes back its value or exception
        // unchanged, so the store work is finished when call returns.
        @Override public <T> T call(Callable<T> task) throws Exception { return task.call(); }
    };
    Application app;
    /**
     * The activity built by the latest open call; the helpers read its views, map and store.
     */
    MainActivity a;

    /**
     * Runs before each test. Static settings that tests change (offline tiles, Ui.k, Cfg.swish)
     * are reset here, so the order of the tests doesn't matter.
     */
    @Before public void start() throws IOException {
        if (server == null) server = MapServer.start(0);
        String base = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
        Tiles.URL_FORM = base + "tiles/%d/%d/%d.png";
        Search.SERVER = base;
        Route.SERVER = base;
        Tiles.offline = false;
        Ui.k = 1f;
        Cfg.swish = "";
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity opens, so the app finds these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    // ---- map ----

    @Test public void mapFetchesTilesZoomsAndFollowsTheOwnPosition() throws Exception {
        open(null);
        File cache = new File(a.getCacheDir(), "tiles");
        // Each poll draws the window again so the map can ask for tiles, and the wait lasts until
        // pngs counts at least one PNG in the tile cache.
        await(() -> { draw(); return pngs(cache) > 0; });
        double z = a.map.zoom();
        tap("+");
        // A "+" tap adds exactly one zoom level; after two "−" taps the map sits one level below
        // the start, at z - 1.
        assertEquals(z + 1, a.map.zoom(), 1e-9);
        tap("−");
        tap("−");
        assertEquals(z - 1, a.map.zoom(), 1e-9);
        // With no fix yet, "◎" only shows a toast.
        tap("◎");
        assertEquals("No position yet.", ShadowToast.getTextOfLatestToast());
        fix(57.7, 11.97, -1);
        tap("◎");
        assertEquals(57.7, a.map.lat(), 1e-6);
        // Once there is a fix, "◎" centres on it, turns following on and zooms in to at least
        // level 15.
        assertTrue(a.map.following && a.map.zoom() >= 15);
        // A tile that can't be written to the cache, as on a full disk, still shows.
        assertTrue(new File(cache, "3/4/2.png").mkdirs());
        // The directory made at the tile's own file path makes the cache write fail. A second
        // Tiles on the same cache, with a callback that does nothing, must still hold 3/4/2 in
        // memory so that peek returns it.
        Tiles tiles = new Tiles(cache, () -> {});
        tiles.get(3, 4, 2);
        await(() -> tiles.peek(3, 4, 2) != null);
        tiles.close();
    }

    // ---- place ----

    @Test public void aLongPressSavesAPlaceThatCanBeEditedAndDeleted() throws Exception {
        open(null);
        // The point under pixel (100, 200) is read before the press, so the saved coordinates can
        // be compared with it exactly.
        double[] spot = a.map.geoAt(100, 200);
        // A 1000 ms hold counts as a long press and opens the "New place" dialog.
        touch(100, 200, 1000);
        AlertDialog d = dialog();
        assertEquals("New place", shadowOf(d).getTitle().toString());
        ((EditText) named(in(d), "Name")).setText("Cabin");
        named(in(d), "☕ Coffee").performClick();
        // named finds the first "☆" each time. Since stars ends at 3, each click fills one more
        // star.
        for (int i = 0; i < 3; i++) named(in(d), "☆").performClick();
        ((EditText) named(in(d), "What happened")).setText("Fika");
        named(in(d), "Add visit").performClick();
        press(d, AlertDialog.BUTTON_POSITIVE);
        Place p = a.store.places.get(0);
        // The category is stored as "cafe" though its button reads "☕ Coffee".
        assertEquals(Arrays.asList("Cabin", "cafe", 3, spot[0], spot[1]), Arrays.asList(p.name, p.cat, p.stars, p.lat, p.lon));
        assertTrue(p.visits.get(0).endsWith("  Fika"));
        assertEquals(List.of(p), a.map.shown);
        // A fresh Store on the same files dir reads the place back, so it reached the disk and not
        // only memory.
        assertEquals("Cabin", new Store(app.getFilesDir()).byId(p.id).name);
        assertTrue(named(screen(), "☕  Cabin").isShown());

        tap("Edit");
        d = dialog();
        assertEquals("Edit place", shadowOf(d).getTitle().toString());
        // Counted before the photo is added, so its thumbnail shows up as exactly one more
        // ImageView.
        int images = all(in(d), ImageView.class).size();
        named(in(d), "Add photo").performClick();
        // A real 40×30 JPEG is written so that the app has a picture it can decode when the picker
        // hands back this file.
        File jpg = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        result(Uri.fromFile(jpg));
        assertEquals(images + 1, all(in(d), ImageView.class).size());
        press(d, AlertDialog.BUTTON_POSITIVE);
        String photo = a.store.byId(p.id).photos.get(0);
        // The saved photo is a file in photoDir, kept under a name the store gives it.
        assertTrue(new File(a.store.photoDir, photo).isFile());

        tap("Edit");
        d = dialog();
        named(in(d), "Remove").performClick();
        press(d, AlertDialog.BUTTON_POSITIVE);
        // Removing the photo and saving deletes its file and records its name in gone.
        assertFalse(new File(a.store.photoDir, photo).exists());
        assertTrue(a.store.gone.contains(photo));

        tap("Delete");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.store.places.isEmpty() && a.map.shown.isEmpty());
        // Deleting leaves an entry in deleted under the place's id, so a later merge can tell the
        // place was removed.
        assertTrue(a.store.deleted.containsKey(p.id));
        assertFalse(named(screen(), "☕  Cabin").isShown());
    }

    // ---- list ----

    @Test public void theListIsFilteredByTypedWordsAndGoesToThePlace() throws Exception {
        // Places are written through a separate Store before the activity opens, so the screen has
        // to load them from disk.
        Store s = new Store(app.getFilesDir());
        Place mill = place("Mill Road", 59.35, 18.0);
        mill.note = "nice cafe";
        mill.stars = 3;
        s.put(mill, 1);
        s.put(place("Harbour", 59.31, 18.1), 2);
        open(null);
        menu("Places");
        AlertDialog d = dialog();
        // A row reads icon, name, a line break, then the rating as five filled or empty stars.
        assertNotNull(named(in(d), "⭐  Harbour\n☆☆☆☆☆"));
        ((EditText) named(in(d), "Filter")).setText("caf mill");
        assertNull(named(in(d), "⭐  Harbour\n☆☆☆☆☆"));
        named(in(d), "⭐  Mill Road\n★★★☆☆").performClick();
        // Choosing a row closes the list, moves the map to the place and shows its label.
        idle();
        assertFalse(d.isShowing());
        assertEquals(59.35, a.map.lat(), 1e-6);
        assertTrue(named(screen(), "⭐  Mill Road").isShown());
    }

    // ---- park ----

    @Test public void parkingNeedsAPositionAndMovesTheOnePin() {
        open(null);
        // With no fix, parking only shows a toast.
        menu("Park here");
        assertEquals("No position yet.", ShadowToast.getTextOfLatestToast());
        fix(57.7, 11.97, -1);
        menu("Park here");
        assertEquals(57.7, a.store.byId(Place.PARKING_ID).lat, 1e-9);
        assertTrue(named(screen(), "🚗  My car").isShown());
        fix(57.8, 12.0, -1);
        menu("Park here");
        // A second park moves the PARKING_ID pin instead of adding a place, so the count stays at
        // 1.
        assertEquals(1, a.store.places.size());
        assertEquals(57.8, a.store.byId(Place.PARKING_ID).lat, 1e-9);
    }

    // ---- search ----

    @Test public void aNameIsSearchedInTheViewAndCoordinatesGoStraightThere() throws Exception {
        open(null);
        // A name is looked up on the server away from the main thread; the await lasts until the
        // "Found" list appears.
        search("Uppsala");
        await(() -> dialog() != null && "Found".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertTrue(shadowOf(dialog()).getItems()[0].toString().startsWith("Uppsala\nUppsala, Uppsala län"));
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals(59.8586, a.map.lat(), 1e-6);
        assertTrue(named(screen(), "⭐  Uppsala").isShown());
        // A typed "lat, lon" pair needs no server: the map moves at once, with no await, and the
        // label uses five decimals.
        search("57.70, 11.97");
        assertEquals(11.97, a.map.lon(), 1e-6);
        assertTrue(named(screen(), "⭐  57.70000, 11.97000").isShown());
    }

    // ---- geo links ----

    @Test public void aGeoLinkShowsItsSpot() {
        // In "geo:0,0?q=57.7,11.97(Home)" the coordinates come from q, not from the 0,0.
        ActivityController<MainActivity> c = open(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=57.7,11.97(Home)")));
        assertEquals(57.7, a.map.lat(), 1e-6);
        assertTrue(named(screen(), "Save").isShown());
        // An unreadable link sent to the already open activity through newIntent gives a toast.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:north")));
        assertEquals("That place could not be read.", ShadowToast.getTextOfLatestToast());
    }

    // ---- share / other maps ----

    @Test public void aPlaceIsSharedAndOpenedInOtherApps() throws Exception {
        Place p = place("Cabin", 59.33, 18.07);
        p.stars = 2;
        p.note = "Key under the mat";
        new Store(app.getFilesDir()).put(p, 1);
        open(null);
        float[] at = a.map.screen(p.lat, p.lon);
        // A 50 ms tap on the place's own screen point selects it and brings up its Share, Drive,
        // Transit and Other map buttons.
        touch(at[0], at[1], 50);
        tap("Share");
        // Share starts a chooser, whose EXTRA_INTENT holds the send intent carrying the text.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text holds the place's icon, name and two of five stars, its note, and a link with
        // six-decimal coordinates.
        assertEquals("⭐ Cabin  ★★☆☆☆\nKey under the mat\nhttps://maps.google.com/?q=59.330000,18.070000",
                send.getStringExtra(Intent.EXTRA_TEXT));
        tap("Drive");
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=59.330000,18.070000",
                shadowOf(a).getNextStartedActivity().getDataString());
        tap("Transit");
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("&travelmode=transit"));
        // From here on Robolectric fails any start of an activity that nothing resolves, so "Other
        // map" finds no app and the app shows its toast.
        shadowOf(app).checkActivities(true);
        tap("Other map");
        assertEquals("No app on this phone can open it.", ShadowToast.getTextOfLatestToast());
    }

    // ---- backup ----

    @Test public void aBackupIsExportedAndImportedOnAnotherPhone() throws Exception {
        Store s = new Store(app.getFilesDir());
        Place p = place("Cabin", 59.3, 18.1);
        p.photos.add("door.jpg");
        // The photo file is written into photoDir so that the export has a real photo to pack.
        Files.write(new File(s.photoDir, "door.jpg").toPath(), new byte[]{1, 2, 3});
        s.put(p, 1);
        open(null);
        menu("Backup: export");
        File zip = new File(app.getCacheDir(), "backup.zip");
        // The export picker is answered with a file in the cache dir, which the later wipe of the
        // files dir leaves alone.
        result(Uri.fromFile(zip));
        assertEquals("The backup is saved.", ShadowToast.getTextOfLatestToast());

        // Empties the files dir, places and photos both; the reopened screen shows nothing.
        wipe(app.getFilesDir());
        open(null);
        assertTrue(a.map.shown.isEmpty());
        menu("Backup: import");
        result(Uri.fromFile(zip));
        // The toast counts 1 place added and 0 updated, and the photo is unpacked again.
        assertEquals("Added 1, updated 0.", ShadowToast.getTextOfLatestToast());
        assertEquals("Cabin", a.map.shown.get(0).name);
        assertTrue(new File(a.store.photoDir, "door.jpg").isFile());

        // A plain text file is not a backup zip, so the import refuses it.
        File junk = new File(app.getCacheDir(), "notes.txt");
        Files.write(junk.toPath(), "hello".getBytes());
        menu("Backup: import");
        result(Uri.fromFile(junk));
        assertEquals("This is not a MyMap backup.", ShadowToast.getTextOfLatestToast());
    }

    // ---- sync ----

    @Test public void syncBringsThePlacesOfAnotherPhone() throws Exception {
        // A second store in its own directory acts as the other phone. One round with DIRECT puts
        // its place on the server before this phone syncs with the same code.
        Store other = new Store(new File(app.getCacheDir(), "other"));
        other.put(place("Cabin", 59.3, 18.1), 1);
        Sync.round(Sync.Code.parse(server.code), other, DIRECT);
        open(null);
        menu("Sync");
        AlertDialog d = dialog();
        ((EditText) named(in(d), "MM1.…")).setText(server.code);
        press(d, AlertDialog.BUTTON_POSITIVE);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Synced"));
        assertEquals("Synced: the places were updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("Cabin", a.map.shown.get(0).name);
        // Once used, the code is kept in the preferences under "sync".
        assertEquals(server.code, prefs().getString("sync", ""));
    }

    // ---- guidance ----

    @Test public void guidanceFindsTheWaySpeaksAndShowsAPanelUntilStopped() throws Exception {
        open(null);
        // A coordinate search sets the target, so "Guide" is offered.
        search("59.35, 18.10");
        tap("Guide");
        // Robolectric only records the started service, so the test builds the service itself from
        // that intent and runs its start command.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GuideService.class.getName(), start.getComponent().getClassName());
        GuideService g = Robolectric.buildService(GuideService.class, start).create().startCommand(0, 1).get();
        assertTrue(named(screen(), "Looking for the way").isShown());
        fix(59.33, 18.07, -1);
        // The route is looked for only after a fix arrives; the await lasts until the guide holds
        // one.
        await(() -> g.guide.route != null);
        assertTrue(named(screen(), "Stop").isShown());
        // While guiding, the search box is hidden and the panel shows "Stop" and the road.
        assertFalse(named(screen(), "Search, or lat, lon").isShown());
        assertTrue(named(screen(), "East Road").isShown());
        // What the guide says is checked through the "MyMap" log tag.
        assertTrue(ShadowLog.getLogsForTag("MyMap").stream().anyMatch(l -> l.msg.endsWith("to go, about 5 minutes")));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("To 59.35000, 18.10000", n.extras.getString(Notification.EXTRA_TITLE));
        tap("Stop");
        // Stopping clears GuideService.running and removes the panel.
        assertNull(GuideService.running);
        assertNull(named(screen(), "Stop"));
    }

    // ---- settings, settings share ----

    @Test public void settingsAreKeptAndApplied() {
        open(null);
        menu("Settings");
        AlertDialog d = dialog();
        named(in(d), "Tablet").performClick();
        named(in(d), "English").performClick();
        named(in(d), "10").performClick();
        List<TextView> on = new ArrayList<>();
        // Several rows offer an "On" choice. Clicking the second and third leaves directionUp on
        // and offline tiles on, as asserted below; the first is not touched.
        for (TextView t : all(in(d), TextView.class)) if (t.getText().toString().equals("On")) on.add(t);
        on.get(1).performClick();
        on.get(2).performClick();
        // The choices are read back only after the dialog is dismissed.
        d.dismiss();
        idle();
        SharedPreferences p = prefs();
        assertEquals(Arrays.asList("tablet", "en", 10, true), Arrays.asList(p.getString("screen", ""),
                p.getString("voice", ""), p.getInt("remind", 0), p.getBoolean("directionUp", false)));
        // The tablet screen choice is expected to make Ui.k 1.3.
        assertEquals(1.3f, Ui.k, 0);
        assertTrue(Tiles.offline);
        // With directionUp on, a fix with bearing 90 turns the map's heading to 90 within one more
        // second.
        fix(57.7, 11.97, 90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(90, a.map.heading(), 0.01);
    }

    @Test public void anotherOfMyAppsSharesTheSettingsThroughTheProvider() throws Exception {
        ActivityController<MainActivity> c = open(null);
        Uri uri = Uri.parse("content://app.mymap.settings");
        Bundle in = new Bundle();
        in.putString("json", "{\"screen\":\"tablet\",\"remind\":30}");
        // Both keys in the JSON are accepted, so the count is 2.
        assertEquals(2, app.getContentResolver().call(uri, "import", null, in).getInt("count"));
        // Ui.k is checked only after the activity has been paused and resumed.
        c.pause().resume();
        assertEquals(1.3f, Ui.k, 0);
        // The export returns every stored setting as JSON, including the imported remind value of
        // 30.
        JSONObject out = new JSONObject(app.getContentResolver().call(uri, "export", null, null).getString("json"));
        assertEquals(30, out.getInt("remind"));
    }

    // ---- pay ----

    @Test public void payingIsOfferedOnlyForAPayeeAndOpensTheApp() {
        open(null);
        tap("☰");
        // With Cfg.swish empty, the menu has no pay item.
        assertFalse(Arrays.asList(shadowOf(dialog()).getItems()).contains("Pay with Swish"));
        dialog().dismiss();
        Cfg.swish = "070-123 45 67";
        menu("Pay with Swish");
        assertEquals("Swish is not installed.", ShadowToast.getTextOfLatestToast());
        PackageInfo swish = new PackageInfo();
        swish.packageName = Pay.SWISH_PKG;
        // Installing a package under the payment app's package name is enough for the menu item to
        // open it.
        shadowOf(app.getPackageManager()).installPackage(swish);
        menu("Pay with Swish");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Pay.SWISH_PKG, i.getPackage());
        // The payee "070-123 45 67" becomes 46701234567: separators go, and the leading 0 becomes
        // the country code 46.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=MyMap", i.getDataString());
    }

    // ---- about / terms ----

    @Test public void aboutShowsTheTaglineAndTheTermsWithTheContact() {
        open(null);
        menu("About");
        AlertDialog d = dialog();
        assertEquals("MyMap", shadowOf(d).getTitle().toString());
        assertEquals(app.getString(R.string.about_tagline), shadowOf(d).getMessage().toString());
        press(d, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Terms of use", shadowOf(dialog()).getTitle().toString());
        String terms = "";
        // The terms are collected from every TextView in the dialog, and the contact placeholder
        // must have been filled in.
        for (TextView t : all(in(dialog()), TextView.class)) terms += t.getText();
        assertTrue(terms.contains("mymap@example.com") && !terms.contains("{CONTACT}"));
    }

    // ---- after update ----

    @Test public void anUpdateIsToldByANotificationThatOpensTheMap() {
        // The broadcast is limited to this package, as the system sends MY_PACKAGE_REPLACED only
        // to the app that was replaced.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        idle();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("MyMap was updated", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Now version 1.0.", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notice starts MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ---- how a user reaches the screen ----

    private ActivityController<MainActivity> open(Intent intent) {
        // setup takes the activity through create, start and resume so that it is visible before
        // the test touches it.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = c.get();
        idle();
        return c;
    }

    /**
     * Sets only the name and coordinates; every other field keeps Place's default. RulesTest uses
     * it too.
     */
    static Place place(String name, double lat, double lon) {
        Place p = new Place();
        p.name = name;
        p.lat = lat;
        p.lon = lon;
        return p;
    }

    /**
     * The same preferences file that SettingsShare reads and writes.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(SettingsShare.PREFS, Activity.MODE_PRIVATE);
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run while other threads work, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds, before the final assertion fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private View screen() {
        return a.getWindow().getDecorView();
    }

    private void draw() {
        View v = screen();
        // Renders the window into an off-screen bitmap so that the views' drawing code runs as it
        // does on a phone.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Counts the files whose names end in ".png" anywhere below dir; listFiles gives null for a
     * plain file, which ends the recursion.
     */
    private static int pngs(File dir) {
        int n = dir.getName().endsWith(".png") ? 1 : 0;
        File[] in = dir.listFiles();
        if (in != null) for (File f : in) n += pngs(f);
        return n;
    }

    /**
     * Deletes from the bottom up, so each directory is already empty when it is deleted; dir
     * itself is kept.
     */
    private static void wipe(File dir) {
        File[] in = dir.listFiles();
        if (in != null) for (File f : in) {
            wipe(f);
            f.delete();
        }
    }

    private static AlertDialog dialog() {
        // The latest dialog that was built, which may already be dismissed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View in(AlertDialog d) {
        return d.getWindow().getDecorView();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    private void tap(String text) {
        named(screen(), text).performClick();
        idle();
    }

    private void menu(String item) {
        tap("☰");
        // The menu item is clicked by the index of its exact text among the list's items.
        shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf(item));
        idle();
    }

    private void search(String text) {
        EditText box = (EditText) named(screen(), "Search, or lat, lon");
        box.setText(text);
        // Sends the keyboard's search action, as pressing search on the keyboard would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** A finger on the map, held for the given time. */
    private void touch(float x, float y, long holdMs) {
        // Down and up share the down time t, and the up's event time falls after the hold, so the
        // map sees how long the finger stayed. The 500 ms after the lift lets any pending tap
        // timeouts run.
        long t = SystemClock.uptimeMillis();
        a.map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        a.map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The GPS reports a position, with a travel direction unless it is negative. */
    private void fix(double lat, double lon, float bearing) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the app asks for one fix a second
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        // A negative bearing leaves the fix without one, so hasBearing stays false.
        if (bearing >= 0) l.setBearing(bearing);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock and the elapsed-realtime stamps are set to now, so the fix reads as
        // fresh.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
    }

    /** The document picker hands back the file the user chose. */
    private void result(Uri uri) {
        // Takes the latest startActivityForResult and answers it with RESULT_OK and the Uri as
        // data, as a picker would.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** The first view whose text or hint is exactly this, or null. */
    static TextView named(View root, String text) {
        // A view with no hint gives the text "null" through String.valueOf, so only text or a real
        // hint can match.
        for (TextView t : all(root, TextView.class))
            if (text.equals(t.getText().toString()) || text.equals(String.valueOf(t.getHint()))) return t;
        return null;
    }

    /**
     * Depth-first, with a parent listed before its children, so named finds the first match in
     * layout order.
     */
    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }
}
