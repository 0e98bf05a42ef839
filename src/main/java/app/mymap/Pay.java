/*
 * Normalises a configured payee number and message and opens a payment app with them. swishNumber
 * is the base check: vippsNumber, both link builders and the availability checks all rely on it
 * returning "" for unusable input. openSwish tries the https link and then the JSON link, each
 * bound to SWISH_PKG. openVipps launches the first installed package in VIPPS_PKGS and leaves the
 * number on the clipboard. Both return 0, 1 or 2 and check the number before checking
 * installation.
 */
package app.mymap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/** Open payment apps for the saved payee: Swish via an https link with the message filled in
 *  (or a swish:// fallback), Vipps/MobilePay launched by package name with the number
 *  copied to the clipboard. */
final class Pay {
    static final String SWISH_PKG = "se.bankgirot.swish";
    /** Vipps or MobilePay. */
    static final String[] VIPPS_PKGS = { "no.dnb.vipps", "dk.danskebank.mobilepay" };

    private Pay() {}

    /** Swish-format digits (46 + 8 to 10 digits), or "" when the raw input doesn't fit. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        // Every non-digit is dropped, including a leading plus, spaces and dashes.
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        }
        String n = d.toString();
        // "070-123 45 67" gives "0701234567", then "46701234567"; a "0046" prefix loses its two
        // leading zeros.
        if (n.startsWith("0046")) n = n.substring(2);
        else if (n.startsWith("0")) n = "46" + n.substring(1);
        // The result must be 46 followed by 8 to 10 digits; the 11-digit example above passes.
        return n.matches("46\\d{8,10}") ? n : "";
    }

    /** +46-format for Vipps, or "" */
    static String vippsNumber(String raw) {
        // Same validation, only the plus prefix is added.
        String n = swishNumber(raw);
        return n.isEmpty() ? "" : "+" + n;
    }

    /** Keeps letters, digits, spaces and . , - _ ! ? : ( ), up to 50 characters;
     *  anything else is dropped. */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        // Stops after 50 kept characters; the trim afterwards can make the result shorter.
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    /** Swish https payment link, or "" without a valid number. */
    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // The message is percent-encoded, and the parameter is left out when the cleaned message
        // is empty.
        return "https://app.swish.nu/1/p/sw/?sw=" + n
            + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** swish:// fallback carrying the payment as JSON, or "" without a valid number. */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // Payee and message are marked not editable; backslashes and quotes are removed before
        // insertion into the hand-built JSON.
        String json = "{\"version\":1,\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
            + (msg.isEmpty() ? "" : ",\"message\":{\"value\":\"" + msg.replace("\\", "").replace("\"", "") + "\",\"editable\":false}")
            + "}";
        // The whole JSON is encoded as a single query value.
        return "swish://payment?data=" + Uri.encode(json);
    }

    static boolean installed(Context c, String pkg) {
        try {
            // Throws for an unknown package; flags 0 ask for no extra details.
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false; // any failure counts as not installed
        }
    }

    /**
     * True only when the configured value passes validation; installation is not checked here.
     */
    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }
    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /** @return 0 opened, 1 app not installed, 2 number missing or no link could be opened */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        if (url.isEmpty()) return 2;
        // Checked after the number, so a missing number reports 2 even when the app is absent.
        if (!installed(a, SWISH_PKG)) return 1;
        // Ordered fallback: the https link first, then the data link.
        String[] tries = { url, swishDataUrl(Cfg.swishRaw(), message) };
        for (String u : tries) {
            try {
                // setPackage limits the intent to that app; a failure falls through to the next
                // link.
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException ignored) { }
        }
        return 2;
    }

    /** @return 0 opened, 1 app not installed, 2 number missing or launch failed */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        // The first installed package in array order is used.
        for (String p : VIPPS_PKGS) if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        // Null when the package has no launcher activity.
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // Copied before the launch, so the number stays on the clipboard even if starting fails.
        copySensitive(a, number);
        try {
            a.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    /** Clipboard copy marked as sensitive so Android 13+ hides the preview. */
    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // The sensitive-content extra is set only on API 33 and later; older versions copy without
        // it.
        if (Build.VERSION.SDK_INT >= 33) {
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
