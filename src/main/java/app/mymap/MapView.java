/*
 * Renders a pannable, zoomable and rotatable tile map and turns touch input into camera changes.
 * The camera is the centre lat/lon, a fractional zoom and a heading. Every conversion goes through
 * world pixel coordinates sized by world(zoom), then through toMap or toScreen to undo or apply
 * the rotation. Touch events reach the scale detector before the gesture detector, so the pinched
 * flag is current when scroll, fling and long-press callbacks run; flings run in the OverScroller
 * and are applied in computeScroll. onDraw paints rotated tiles first, then screen-space overlays
 * placed by screen(), which already includes the rotation.
 */
package app.mymap;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/** Slippy map: drag to pan with inertia, pinch or double-tap to zoom.
 *  {@code heading} rotates the camera; tiles are drawn on a canvas rotated by -heading. */
final class MapView extends View {

    static final double MAX_ZOOM = 19;
    static final double MIN_ZOOM = 2;

    interface Listener {
        void onPlaceTap(Place p);
        void onMapTap();
        void onMoved();
        void onLongPress(double lat, double lon);
    }

    /**
     * Camera centre and zoom; zoom may be fractional, and tiles come from its rounded level.
     */
    private double lat = 59.33, lon = 18.07, zoom = 5;
    /**
     * Read on every draw and every tap; the view itself never modifies it.
     */
    final List<Place> shown = new ArrayList<>();
    private Tiles tiles;
    private Listener listener;
    /**
     * Id of the selected place, or "" for none; a place with this id gets a larger radius, a
     * different colour and is drawn last.
     */
    private String selected = "";
    private Route route;
    /**
     * Dropped pin as {lat, lon}, or null for none.
     */
    private double[] pin;
    /**
     * haveMe stays false until the first setMe, so no location marker is drawn before a fix.
     */
    private double meLat, meLon, meAccuracy; private boolean haveMe;
    /** GPS bearing, or -1 when unknown. */
    private float course = -1;
    /** map bearing in degrees: content turns by -heading */
    private float heading;
    /**
     * Running heading animation; setHeading cancels it first so two animations never overwrite
     * each other.
     */
    private ValueAnimator turning;
    /** while set, zooming keeps the screen centre fixed */
    boolean following;

    private final float density, tileScale;
    private final OverScroller scroller;
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;
    /**
     * Stays set until the next ACTION_DOWN, so the whole remainder of a pinch gesture is ignored
     * by pan, fling and long-press.
     */
    private boolean pinched; // suppress panning at the tail of a pinch
    /**
     * Last OverScroller position already applied, so computeScroll can move by the difference.
     */
    private int flingX, flingY;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final Path arrow = new Path();
    private final RectF dst = new RectF();

    MapView(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        // For example, density 1 gives 1 (0.75 is raised to the minimum) and density 3 gives 2.25.
        tileScale = Math.max(1f, density * 0.75f); // draw tiles larger on dense screens
        scroller = new OverScroller(c);
        gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            // Touching the map stops a running fling.
            @Override public boolean onDown(MotionEvent e) { scroller.forceFinished(true); return true; }
            @Override public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                if (b.getPointerCount() > 1 || pinched) return true; // a pinch owns the gesture
                if (listener != null) listener.onMoved();
                moveBy(dx, dy); return true;
            }
            @Override public boolean onFling(MotionEvent a, MotionEvent b, float vx, float vy) {
                if (pinched) return false;
                if (listener != null) listener.onMoved();
                // Reset because the fling starts at 0,0, so the first computeScroll delta is
                // measured from there.
                flingX = flingY = 0;
                // Velocity is negated because dragging content one way moves the camera the other;
                // the wide bounds leave the fling effectively unlimited.
                scroller.fling(0, 0, (int) -vx, (int) -vy, -100_000, 100_000, -100_000, 100_000);
                postInvalidateOnAnimation();
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener == null) return true;
                Place p = placeAt(e.getX(), e.getY());
                if (p != null) listener.onPlaceTap(p); else listener.onMapTap();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // Goes to the next whole level, e.g. 5.7 becomes 6 and 6.0 becomes 7; zoomAbout
                // clamps at MAX_ZOOM.
                zoomAbout(e.getX(), e.getY(), Math.floor(zoom) + 1);
                return true;
            }
            @Override public void onLongPress(MotionEvent e) {
                if (listener == null || pinched) return;
                double[] g = geoAt(e.getX(), e.getY());
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                listener.onLongPress(g[0], g[1]);
            }
        });
        pinch = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // Adds log2 of the scale factor: spreading the fingers to twice the distance adds
                // one zoom level, halving it removes one.
                zoomAbout(d.getFocusX(), d.getFocusY(), zoom + Math.log(d.getScaleFactor()) / Math.log(2));
                return true;
            }
        });
        pinch.setQuickScaleEnabled(false); // our own listener handles double-tap/long-press
    }

    void set(Tiles t, Listener l) { tiles = t; listener = l; }

    double lat() { return lat; }
    double lon() { return lon; }
    double zoom() { return zoom; }

    void go(double la, double lo, double z) {
        // Stop any fling so it cannot drag the camera away from the new position.
        scroller.forceFinished(true);
        // Latitude is clamped to Geo.MAX_LAT and zoom to MIN_ZOOM..MAX_ZOOM; longitude is stored as
        // given.
        lat = Math.max(-Geo.MAX_LAT, Math.min(Geo.MAX_LAT, la));
        lon = lo;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
        invalidate();
    }

    /** Zoom about the screen centre. */
    void zoomBy(int steps) { zoomAbout(getWidth() / 2f, getHeight() / 2f, Math.round(zoom) + steps); }

    void select(Place p) { selected = p == null ? "" : p.id; invalidate(); }

    void setRoute(Route r) {
        // The same instance causes no redraw.
        if (route == r) return;
        route = r;
        invalidate();
    }

    void setPin(double[] latLon) { pin = latLon; invalidate(); }

    void setMe(double la, double lo, double accuracy) {
        haveMe = true; meLat = la; meLon = lo; meAccuracy = accuracy;
        invalidate();
    }

    /**
     * World width in pixels at zoom z, e.g. tileScale 1.5 at zoom 5 gives 256 × 1.5 × 32 = 12288.
     */
    private double world(double z) { return 256.0 * tileScale * Math.pow(2, z); }

    /** Map bearing in degrees: 0 = north up. */
    float heading() { return heading; }

    /** Point the map {@code degrees} clockwise from north, animating the short way round. */
    void setHeading(float degrees, boolean smooth) {
        // Cancelled so an earlier animation cannot keep writing heading after this call.
        if (turning != null) turning.cancel();
        float from = heading;
        // Java's % keeps the sign, hence the +540; from 350 to 10: (10 − 350) % 360 = −340, +540 =
        // 200, % 360 = 200, −180 = 20, a 20° turn instead of −340°.
        float by = ((degrees - from) % 360 + 540) % 360 - 180; // shortest way round
        // Turns under 4 degrees, or any turn when not smooth, are applied at once.
        if (!smooth || Math.abs(by) < 4) { turned(from + by); return; }
        turning = ValueAnimator.ofFloat(0, 1);
        turning.setDuration(450);
        // from and by are captured once, so each frame sets heading to from plus a growing
        // fraction of by.
        turning.addUpdateListener(anim ->
            turned(from + by * (float) anim.getAnimatedValue()));
        turning.start();
    }

    private void turned(float degrees) {
        // Normalised into 0..360, e.g. −20 becomes 340.
        heading = ((degrees % 360) + 360) % 360;
        invalidate();
    }

    /** Absolute travel direction, drawn as the arrow cone. -1 hides it. */
    void setCourse(float degrees) { course = degrees; invalidate(); }

    /** Screen-space offset relative to the centre to map-content-space at rotation 0. */
    private double[] toMap(double sx, double sy) {
        // Rotates by +heading, the inverse of toScreen, because content on screen is turned by
        // −heading.
        double r = Math.toRadians(heading), c = Math.cos(r), s = Math.sin(r);
        return new double[] { sx * c - sy * s, sx * s + sy * c };
    }

    /** Map-content offset to screen offset relative to the centre. */
    private double[] toScreen(double mx, double my) {
        // Rotation by −heading; toMap applied to the result gives back the original offset.
        double r = Math.toRadians(heading), c = Math.cos(r), s = Math.sin(r);
        return new double[] { mx * c + my * s, -mx * s + my * c };
    }

    double[] geoAt(float px, float py) {
        double w = world(zoom);
        // Offset from the screen centre, unrotated into world pixels and added to the centre's
        // world position.
        double[] d = toMap(px - getWidth() / 2.0, py - getHeight() / 2.0);
        return new double[] { Geo.lat(Geo.y(lat, w) + d[1], w), Geo.lon(Geo.x(lon, w) + d[0], w) };
    }

    float[] screen(double la, double lo) {
        double w = world(zoom);
        // For example, with w = 12288, a point 12000 px to the left becomes 288 px to the right.
        double dx = Geo.x(lo, w) - Geo.x(this.lon, w);
        if (dx > w / 2) dx -= w; // unwrap around the antimeridian so points
        if (dx < -w / 2) dx += w; // take the shorter way to the centre
        double[] s = toScreen(dx, Geo.y(la, w) - Geo.y(this.lat, w));
        return new float[] { (float) (getWidth() / 2.0 + s[0]), (float) (getHeight() / 2.0 + s[1]) };
    }

    /** whether a lat lon lies on screen */
    boolean sees(double la, double lo) {
        float[] s = screen(la, lo);
        // Points exactly on an edge count as visible.
        return s[0] >= 0 && s[1] >= 0 && s[0] <= getWidth() && s[1] <= getHeight();
    }

    private void moveBy(double dx, double dy) {
        double w = world(zoom);
        double[] d = toMap(dx, dy);
        // World y is clamped to 0..w so panning stops at the top and bottom of the map; longitude
        // is not clamped here.
        double y = Math.max(0, Math.min(w, Geo.y(lat, w) + d[1]));
        lon = Geo.lon(Geo.x(lon, w) + d[0], w);
        lat = Geo.lat(y, w);
        invalidate();
    }

    /** Keep the geo point under (px,py) fixed while zooming to z. */
    void zoomAbout(float px, float py, double z) {
        // Clamped first; geoAt below still uses the old zoom, while w uses the new one.
        z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
        if (following) { // while following, zoom about the screen centre
            px = getWidth() / 2f;
            py = getHeight() / 2f;
        }
        // Geo point under the focus at the current zoom.
        double[] g = geoAt(px, py);
        double w = world(z);
        double[] d = toMap(px - getWidth() / 2.0, py - getHeight() / 2.0);
        // New centre is that point's world position at the new zoom minus the same rotated screen
        // offset, so the point stays under the finger.
        double x = Geo.x(g[1], w) - d[0], y = Geo.y(g[0], w) - d[1];
        zoom = z;
        lon = Geo.lon(x, w);
        lat = Geo.lat(Math.max(0, Math.min(w, y)), w);
        invalidate();
    }

    /**
     * Also used by drawPlace to decide when a marker is off screen.
     */
    private float radius(Place p) { return (p.id.equals(selected) ? 23 : 17) * density; }

    /** nearest shown place within marker reach of the point, or null */
    Place placeAt(float px, float py) {
        // Search reach is 26 dp; only a place strictly closer replaces the current best, so the
        // nearest one wins.
        Place best = null; double bd = 26 * density;
        for (Place p : shown) {
            float[] s = screen(p.lat, p.lon);
            double d = Math.hypot(s[0] - px, s[1] - py);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Every new gesture starts unpinched.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) pinched = false;
        // The scale detector sees the event first so pinched is up to date before the gesture
        // callbacks run.
        pinch.onTouchEvent(e);
        if (pinch.isInProgress() || e.getPointerCount() > 1) pinched = true;
        gestures.onTouchEvent(e);
        return true;
    }

    @Override public void computeScroll() {
        // True while the fling runs; each frame moves by the change since the last frame and
        // schedules another frame.
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX(), y = scroller.getCurrY();
            moveBy(x - flingX, y - flingY);
            flingX = x; flingY = y;
            postInvalidateOnAnimation();
        }
    }

    @Override protected void onDraw(Canvas c) {
        c.drawColor(Color.parseColor("#E8E4DC"));
        // Rotating about the screen centre matches toScreen, so tiles line up with the overlays
        // drawn after.
        if (tiles != null) { c.save(); c.rotate(-heading, getWidth() / 2f, getHeight() / 2f); drawTiles(c); c.restore(); }
        if (route != null) drawRoute(c); // drawn in screen space, screen() already applies the rotation
        if (haveMe) drawMe(c);
        // Set on every frame because drawAttribution leaves the shared paint left-aligned.
        paint.setTextAlign(Paint.Align.CENTER);
        Place top = null;
        for (Place p : shown) {
            if (p.id.equals(selected)) { top = p; continue; } // selected marker on top of the rest
            drawPlace(c, p);
        }
        if (top != null) drawPlace(c, top);
        if (pin != null) { // dropped pin
            float[] s = screen(pin[0], pin[1]);
            paint.setTextSize(34 * density);
            c.drawText("\uD83D\uDCCD", s[0], s[1], paint);
        }
        // Drawn last so it sits above everything else.
        drawAttribution(c);
    }

    /** Draw tiles unrotated; the caller rotates the canvas by the heading. */
    private void drawTiles(Canvas c) {
        // Zoom 5.4 uses level 5 tiles scaled by 2^0.4 ≈ 1.32; zoom 5.6 uses level 6 scaled by
        // 2^−0.4 ≈ 0.76.
        int tz = (int) Math.max(0, Math.min(MAX_ZOOM, Math.round(zoom)));
        double size = 256.0 * tileScale * Math.pow(2, zoom - tz);
        double w = world(zoom);
        // World-pixel position of the screen's top-left corner at rotation 0.
        double left = Geo.x(lon, w) - getWidth() / 2.0;
        double top = Geo.y(lat, w) - getHeight() / 2.0;
        int n = 1 << tz;
        // when rotated, cover out to half the screen diagonal so the corners stay filled
        double half = Math.hypot(getWidth(), getHeight()) / 2.0;
        // For a 1080 × 1920 screen the half diagonal is about 1101, so about 561 px are added left
        // and right and about 141 px top and bottom.
        double moreX = heading == 0 ? 0 : half - getWidth() / 2.0;
        double moreY = heading == 0 ? 0 : half - getHeight() / 2.0;
        for (int ty = (int) Math.floor((top - moreY) / size); ty * size < top + getHeight() + moreY; ty++) {
            // Rows above or below the world are skipped rather than wrapped.
            if (ty < 0 || ty >= n) { continue; }
            for (int tx = (int) Math.floor((left - moreX) / size); tx * size < left + getWidth() + moreX; tx++) {
                // Columns wrap around the antimeridian, e.g. tx = −1 with n = 32 uses column 31.
                int x = Math.floorMod(tx, n);
                dst.set((float) (tx * size - left), (float) (ty * size - top),
                        (float) ((tx + 1) * size - left) + 0.6f, (float) ((ty + 1) * size - top) + 0.6f); // overdraw 0.6px to hide seams
                // dst, set just above, is also the target rect drawStandIn uses.
                Bitmap b = tiles.get(tz, x, ty);
                if (b != null) c.drawBitmap(b, null, dst, bitmapPaint);
                else drawStandIn(c, tz, x, ty);
            }
        }
    }

    /** Upscale the matching part of a cached tile up to four levels out
     *  while this tile is still missing. */
    private void drawStandIn(Canvas c, int z, int x, int y) {
        // The first cached parent found wins; if none is cached, the background shows through.
        for (int up = 1; up <= 4 && z - up >= 0; up++) {
            Bitmap b = tiles.peek(z - up, x >> up, y >> up);
            if (b == null) continue;
            // One parent covers a 2^up × 2^up block; e.g. x = 5, y = 6, up = 2 with a 256 px
            // parent gives part 64, mask 3 and source rect (64,128)-(128,192).
            int part = b.getWidth() >> up;
            int mask = (1 << up) - 1;
            src.set((x & mask) * part, (y & mask) * part,
                ((x & mask) + 1) * part, ((y & mask) + 1) * part);
            c.drawBitmap(b, src, dst, bitmapPaint);
            return;
        }
    }

    private void drawRoute(Canvas c) {
        // The shared path is reused for the route so no path is allocated per frame.
        arrow.reset();
        float[] last = null;
        for (int i = 0; i < route.lat.length; i++) {
            float[] s = screen(route.lat[i], route.lon[i]);
            // The first point always starts the path.
            if (last == null) arrow.moveTo(s[0], s[1]);
            // skip points within 3px of the last kept one, but always keep the end
            else if (i < route.lat.length - 1 && Math.abs(s[0] - last[0]) + Math.abs(s[1] - last[1]) < 3) continue;
            else arrow.lineTo(s[0], s[1]);
            // last advances only for kept points, so many tiny steps still add up until they pass
            // 3 px.
            last = s;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A wide dark stroke under a narrower light one gives the line an outline.
        paint.setStrokeWidth(10 * density);
        paint.setColor(0xFF0D47A1);
        c.drawPath(arrow, paint);
        paint.setStrokeWidth(6 * density);
        paint.setColor(0xFF42A5F5);
        c.drawPath(arrow, paint);
        // Fill style and butt cap are restored because the same paint draws the location marker
        // and places next.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    private void drawMe(Canvas c) {
        float[] s = screen(meLat, meLon);
        // World 12288 px at latitude 60: 40,075,016.7 × 0.5 / 12288 ≈ 1631 m per px, so 20 m
        // accuracy is far below the ring threshold.
        double metresPerPx = 40_075_016.7 * Math.cos(Math.toRadians(meLat)) / world(zoom); // ground metres, tile size aware
        float r = (float) (meAccuracy / metresPerPx);
        paint.setColor(0x332979FF);
        if (r > 10 * density) c.drawCircle(s[0], s[1], r, paint); // ring hides inside the dot when GPS is good
        if (course >= 0) { // cone in the absolute direction of travel
            c.save();
            // The canvas here is unrotated, so the map heading is subtracted: course 90 with
            // heading 30 points 60° clockwise on screen.
            c.rotate(course - heading, s[0], s[1]);
            arrow.reset();
            // The arrow points up before rotation and has a notch at its back.
            arrow.moveTo(s[0], s[1] - 17 * density);
            arrow.lineTo(s[0] + 12 * density, s[1] + 12 * density);
            arrow.lineTo(s[0], s[1] + 6 * density);
            arrow.lineTo(s[0] - 12 * density, s[1] + 12 * density);
            arrow.close();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * density);
            paint.setColor(0xFFFFFFFF);
            c.drawPath(arrow, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF2979FF);
            c.drawPath(arrow, paint);
            c.restore();
        } else { // position only: plain dot, the ring shows how good the fix is
            paint.setColor(0xFFFFFFFF);
            c.drawCircle(s[0], s[1], 9 * density, paint);
            paint.setColor(0xFF2979FF);
            c.drawCircle(s[0], s[1], 6.5f * density, paint);
        }
    }

    private void drawPlace(Canvas c, Place p) {
        float[] s = screen(p.lat, p.lon);
        float r = radius(p);
        // Skip markers whose circle lies wholly off screen.
        if (s[0] < -r || s[1] < -r || s[0] > getWidth() + r || s[1] > getHeight() + r) return;
        paint.setColor(0x44000000);
        // Shadow shifted 2 dp down.
        c.drawCircle(s[0], s[1] + 2 * density, r, paint);
        paint.setColor(p.id.equals(selected) ? 0xFF1565C0 : 0xFF37474F);
        c.drawCircle(s[0], s[1], r, paint);
        paint.setColor(0xFFFFFFFF);
        c.drawCircle(s[0], s[1], r - 2.5f * density, paint);
        paint.setColor(0xFF000000);
        paint.setTextSize(r * 1.05f);
        // Shifting the baseline by minus half of ascent plus descent centres the glyph vertically
        // in the circle.
        c.drawText(p.icon(), s[0], s[1] - (paint.ascent() + paint.descent()) / 2, paint);
        if (p.id.equals(selected) || zoom >= 14) { // haloed name under the marker when selected or zoomed in
            paint.setTextSize(13 * density);
            // Names longer than 24 characters become 23 plus an ellipsis, 24 in total.
            String name = p.name.length() > 24 ? p.name.substring(0, 23) + "\u2026" : p.name;
            // White stroke pass then dark fill pass, which draws the halo.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.5f * density);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xFFFFFFFF);
            c.drawText(name, s[0], s[1] + r + 14 * density, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF1B232C);
            c.drawText(name, s[0], s[1] + r + 14 * density, paint);
        }
    }

    private void drawAttribution(Canvas c) {
        String t = "\u00a9 OpenStreetMap contributors";
        paint.setTextSize(10.5f * density);
        paint.setTextAlign(Paint.Align.LEFT);
        float w = paint.measureText(t);
        paint.setColor(0xCCFFFFFF);
        // Translucent backing sized to the text width plus 10 dp.
        c.drawRect(0, getHeight() - 16 * density, w + 10 * density, getHeight(), paint);
        paint.setColor(0xFF333333);
        c.drawText(t, 5 * density, getHeight() - 4.5f * density, paint);
    }
}
