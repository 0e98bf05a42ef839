/*
 * Adds three layers to the given root: a top card with arrow, distance and road, a bottom card
 * with the remaining line and sound and stop buttons, and a full black rest layer. show() pulls
 * fresh state from GuideService.running and its Guide each time it is called, so it has to be
 * called again whenever that state changes. The screen is kept on while the panel exists. When
 * resting is allowed, nothing is close, and no touch has come for 30 s, the black layer covers
 * everything and brightness drops; a tap or any urgent state brings the normal view back. close()
 * undoes the dimming and the keep-on flag.
 */
package app.mymap;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The guidance screen: an arrow, the distance, what follows, and a
 *  button to stop.
 *
 *  The panel reads the state from the running service and dims the
 *  screen while nothing is about to happen. */
final class GuidePanel {

    private final Activity activity;
    /**
     * Whether the rest screen may be used at all.
     */
    private final boolean rest;

    private final TextView arrow, distance, road, remaining, sound;
    private final LinearLayout top, bottom;
    private final FrameLayout dark;
    private final TextView restText;

    /**
     * elapsedRealtime is monotonic, so clock changes do not shorten or lengthen the idle time.
     */
    private long touched = SystemClock.elapsedRealtime();
    /**
     * True while dimmed; brightness is changed only when this flips.
     */
    private boolean resting;

    GuidePanel(Activity a, FrameLayout root, boolean landscape, boolean rest) {
        activity = a;
        this.rest = rest;

        top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackground(Ui.round(Ui.CARD, 14, a));
        top.setPadding(Ui.dp(a, 14), Ui.dp(a, 10), Ui.dp(a, 14), Ui.dp(a, 10));
        arrow = Ui.text(a, "", 40, Ui.ACCENT, true);
        arrow.setGravity(Gravity.CENTER);
        // Fixed 64 dp column for the arrow; the texts take the remaining width (weight 1).
        top.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(a, 64), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout texts = new LinearLayout(a);
        texts.setOrientation(LinearLayout.VERTICAL);
        distance = Ui.text(a, "", 28, Ui.TEXT, true);
        road = Ui.text(a, "", 15, Ui.DIM, false);
        road.setMaxLines(2);
        texts.addView(distance);
        texts.addView(road);
        top.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // In landscape the card has a fixed 420 dp width instead of the full width.
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(
                landscape ? Ui.dp(a, 420) : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        tl.setMargins(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8), 0);
        root.addView(top, tl);

        bottom = new LinearLayout(a);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackground(Ui.round(Ui.CARD, 14, a));
        bottom.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
        remaining = Ui.text(a, "", 20, Ui.TEXT, true);
        remaining.setGravity(Gravity.CENTER);
        bottom.addView(remaining, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(a);
        // Toggles mute on the running service, if any; the label changes only on the next show().
        sound = Ui.button(a, "", Ui.BTN, Ui.TEXT, v -> {
            GuideService s = GuideService.running;
            if (s != null) s.setMuted(!s.muted);
        });
        buttons.addView(sound, Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 3, 6, 3, 0));
        buttons.addView(Ui.button(a, "Stop", Ui.BTN, Ui.ERR, v -> GuideService.stop(a)),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 3, 6, 3, 0));
        bottom.addView(buttons);
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(
                landscape ? Ui.dp(a, 360) : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        bl.setMargins(Ui.dp(a, 8), 0, Ui.dp(a, 8), Ui.dp(a, 20));
        root.addView(bottom, bl);

        dark = new FrameLayout(a);
        dark.setBackgroundColor(0xFF000000);
        restText = Ui.text(a, "", 30, 0xFF7C8794, true);
        restText.setGravity(Gravity.CENTER);
        dark.addView(restText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clickable so the black layer takes every tap instead of the views behind it. A tap
        // records a touch, and show() then wakes because the touch is recent.
        dark.setClickable(true);
        dark.setOnClickListener(v -> { touched = SystemClock.elapsedRealtime(); show(); });
        dark.setVisibility(View.GONE);
        root.addView(dark, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Cleared again in close().
        a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        show();
    }

    /** Marks user activity so that the dimmed rest screen is put off. */
    void touched() {
        touched = SystemClock.elapsedRealtime();
    }

    /**
     * Milliseconds since the last recorded touch.
     */
    long idle() {
        return SystemClock.elapsedRealtime() - touched;
    }

    static String arrowFor(Route.Turn t) {
        // No turn, and any kind not listed, shows a straight-ahead arrow.
        if (t == null) return "↑";
        switch (t.kind) {
            case "left": case "sharp_left": return "←";
            case "right": case "sharp_right": return "→";
            case "slight_left": case "keep_left": case "exit_left": return "↖";
            case "slight_right": case "keep_right": case "exit_right": return "↗";
            case "uturn": return "↩";
            case "arrive": return "⚑";
            default: return "↑";
        }
    }

    void show() {
        GuideService g = GuideService.running;
        // Nothing is drawn without a running service and its Guide.
        if (g == null || g.guide == null) return;
        Guide gd = g.guide;

        sound.setText(g.muted ? "Sound: off" : "Sound: on");

        // Before the first route: waiting texts, and the screen is always awake.
        if (gd.route == null) {
            arrow.setText("…");
            distance.setText("Looking for the way");
            road.setText(g.problem.isEmpty() ? "Waiting for the position" : g.problem);
            remaining.setText("To " + g.destination);
            wake();
            return;
        }

        // Arrival clock time: now plus secondsLeft, formatted in the device's default time zone.
        String eta = new SimpleDateFormat("HH:mm", Locale.US)
                .format(new Date(System.currentTimeMillis() + (long) (gd.secondsLeft * 1000)));
        String line1 = Geo.distance(gd.left) + "  ·  " + Guide.shortTime(gd.secondsLeft)
                + "  ·  " + eta;
        remaining.setText(gd.arrived ? "You are there." : line1);

        arrow.setText(gd.arrived ? "⚑" : arrowFor(gd.next));
        distance.setText(gd.arrived ? g.destination
                : gd.offRoute ? "Off the route" : Geo.distance(gd.toNext));
        // Road line order: a service problem first, then blank once arrived or with no turn, the
        // destination for the arrive turn, else the turn's road.
        String r = !g.problem.isEmpty() ? g.problem
                : (gd.arrived || gd.next == null) ? ""
                : gd.next.kind.equals("arrive") ? g.destination : gd.next.road;
        // Off the route with no problem reported, "Looking for a new way" replaces the road line.
        road.setText(gd.offRoute && g.problem.isEmpty() ? "Looking for a new way" : r);

        // Two thresholds: resting starts only above 150 s to the next turn, and once resting it
        // lasts until 75 s. At 100 s a resting screen stays dark and an awake one stays lit.
        boolean calm = !gd.arrived && !gd.offRoute && g.problem.isEmpty()
                && gd.secondsToNext > (resting ? 75 : 150);
        if (rest && calm && SystemClock.elapsedRealtime() - touched > 30_000) {
            restText.setText(arrowFor(gd.next) + "  " + Geo.distance(gd.toNext) + "\n\n"
                    + line1 + "\n\nTap to wake");
            // Brightness 0.02 is set only on entering rest.
            if (!resting) light(0.02f);
            resting = true;
            dark.setVisibility(View.VISIBLE);
        } else {
            wake();
        }
    }

    private void wake() {
        // -1 removes the window's brightness override.
        if (resting) light(-1f);
        resting = false;
        dark.setVisibility(View.GONE);
    }

    private void light(float b) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = b;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Leaves the screen undimmed and lets it switch off again.
     */
    void close() {
        wake();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
