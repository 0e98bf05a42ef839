/*
 * Reads the licence text bundled in the app's assets and shows it in a dark, scrolling dialog with
 * one button. show gets its body from text, so a failed read shows an empty dialog.
 */
package app.mymap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class License {

    private License() {}

    /** The licence text from the assets, with the contact address filled in; empty on failure. */
    static String text(Context context) {
        // Read in 4096-byte chunks until read returns nothing more.
        try (InputStream in = context.getAssets().open("LICENSE.txt")) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", context.getString(R.string.contact_email));
        } catch (Exception e) {
            return "";
        }
    }

    /** Readable, scrolling, and one button that closes it. */
    static void show(Activity activity) {
        final TextView body = new TextView(activity);
        body.setText(text(activity));
        body.setTextSize(15);
        body.setTextColor(Color.parseColor("#E0E0E0"));
        body.setLineSpacing(0, 1.15f);
        // Selectable so the text can be copied.
        body.setTextIsSelectable(true);
        // 20 dp in pixels: at density 2.0 that is 40 px at the sides and 20 px at top and bottom.
        final int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad / 2, pad, pad / 2);

        final ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);

        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(scroll)
                .setPositiveButton(activity.getString(android.R.string.ok), null)
                .show();
    }
}
