/*
 * Holds the dark palette and static factories that build styled views for the screens. dp() scales
 * by both the global factor k and display density, while dpFixed() uses density only; text()
 * multiplies text sizes by k. button and chip build on text() and pressable(), which builds on
 * round(). Since k is read when a view is created, changing it affects only views built
 * afterwards.
 */
package app.mymap;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// Shared visual style for every activity: the palette and the small view
// factories (rounded cards, pill buttons, text) the screens are built from.
// Layout sizes go through dp() so one scale setting reshapes the screens.
final class Ui {
    /**
     * Static-only holder; never instantiated.
     */
    private Ui() {}

    // Typography scale. Text goes through text() so it honors this at creation
    // time; raw TextViews ignore it. Dimensions scale through dp().
    static float k = 1f;

    static int dp(Context c, float v) {
        // Example: k = 1.25, v = 10, density 2 gives round(25.0) = 25 px.
        return Math.round(k * v * c.getResources().getDisplayMetrics().density);
    }

    // Unscaled dp: icons and chrome that shouldn't grow with the text scale.
    static int dpFixed(Context c, float v) {
        // Example: density 2.625, v = 2 gives round(5.25) = 5 px.
        return Math.round(c.getResources().getDisplayMetrics().density * v);
    }

    // Palette: one dark theme for everything.
    static final int BG = Color.parseColor("#0F1419");
    static final int CARD = Color.parseColor("#1B232C");
    static final int BTN = Color.parseColor("#2A3440");
    static final int TEXT = Color.parseColor("#E8EAED");
    static final int DIM = Color.parseColor("#9AA5B1");
    static final int ACCENT = Color.parseColor("#5AB0FF");
    static final int ERR = Color.parseColor("#FF7A7A");
    // Keypad roles.
    static final int[] ROW = {0, 0xFFFFD54F, 0xFF64B5F6, 0xFF81C784};

    static final int K_DIGIT = Color.parseColor("#33414F");
    static final int K_OP = Color.parseColor("#3B5877");
    static final int K_FUNC = Color.parseColor("#27323E");
    static final int K_CLEAR = Color.parseColor("#8A3B3B");
    static final int K_BACK = Color.parseColor("#8A5F25");

    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // Radius ignores k, so rounding stays the same at any text scale.
        g.setCornerRadius(dpFixed(c, radiusDp));
        return g;
    }

    static GradientDrawable outlined(int fill, int stroke, float radiusDp, Context c) {
        GradientDrawable g = round(fill, radiusDp, c);
        // Outline is a fixed 2 dp whatever the scale.
        g.setStroke(dpFixed(c, 2f), stroke);
        return g;
    }

    static GradientDrawable circle(int fill, int stroke, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(fill);
        // A stroke argument of 0 leaves the circle with no outline.
        if (stroke != 0) g.setStroke(dpFixed(c, 2f), stroke);
        return g;
    }

    // Give any view a rounded, ripple press-state background.
    static View pressable(View v, int fill, float radiusDp, Context c) {
        // Translucent white ripple over the rounded fill; with a null mask the ripple is clipped
        // to that fill.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF),
                round(fill, radiusDp, c), null));
        // Makes the view take press states, so the ripple shows even before a listener is set.
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // Size is in sp, multiplied by k.
        t.setTextSize(k * sp);
        t.setTextColor(color);
        // Keeps the current typeface family and only adds bold.
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    /**
     * Width and height pass through as given, unlike lpMargin, whose margins go through dp().
     */
    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    // A standard button: bold label, rounded fill, comfortable touch padding.
    static TextView button(Context c, CharSequence label, int fill, int textColor,
                           android.view.View.OnClickListener click) {
        TextView t = text(c, label, 15f, textColor, true);
        t.setGravity(Gravity.CENTER);
        // Padding and minimum height scale with k, so the touch area grows with the text.
        t.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        t.setMinHeight(dp(c, 44));
        // Corner radius is a fixed 10 dp.
        pressable(t, fill, 10f, c);
        t.setOnClickListener(click);
        return t;
    }

    // A drawable icon tinted to a single color.
    static ImageView icon(Context c, int drawable, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(drawable);
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return v;
    }

    // A tappable icon button with a ~44dp touch target.
    static LinearLayout iconButton(Context c, int drawable, int sizeDp, android.view.View.OnClickListener click) {
        LinearLayout l = new LinearLayout(c);
        l.setGravity(Gravity.CENTER);
        // Icon box is sizeDp square, scaled by k.
        l.addView(icon(c, drawable, TEXT), new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        // Transparent fill: only the ripple shows on press.
        pressable(l, Color.TRANSPARENT, 22f, c);
        l.setOnClickListener(click);
        // Keeps at least a 44 dp touch target (times k) even for small icons.
        l.setMinimumWidth(dp(c, 44));
        l.setMinimumHeight(dp(c, 44));
        return l;
    }

    // A selectable pill; selected fills accent.
    static TextView chip(Context c, CharSequence label, boolean selected,
                         android.view.View.OnClickListener click) {
        // Selected chips get bold black text on the accent fill; others get TEXT on BTN.
        TextView t = text(c, label, 14f, selected ? 0xFF000000 : TEXT, selected);
        t.setGravity(Gravity.CENTER);
        // Single line so a long label never wraps inside the pill.
        t.setSingleLine(true);
        t.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        t.setMinHeight(dp(c, 40));
        pressable(t, selected ? ACCENT : BTN, 20f, c);
        t.setOnClickListener(click);
        return t;
    }
}
