/*
 * After the app was replaced by a new version: one notification that tells the installed version
 * and opens the map when tapped.
 */
package app.mymap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class UpdateCheck {
    private static final String CHANNEL = "update";
    /**
     * A fixed id, so a later notify with the same id replaces the earlier notice instead of adding
     * a second one.
     */
    private static final int NOTE = 42;

    /** The notification's small icon; the receiver sets it. */
    static int SMALL_ICON;

    private UpdateCheck() {}

    /**
     * Reads the installed versionName, makes sure the low-importance channel exists, then posts
     * the notice; on Android 8 and later a notice on a channel that was never created is not
     * shown, so the channel is created first. SMALL_ICON must already hold an icon resource, since
     * whatever the field holds is passed to setSmallIcon.
     */
    static void afterReplaced(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be looked up, the text is still posted, just without a version
            // number.
            version = "";
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Updates", NotificationManager.IMPORTANCE_LOW));
        // Android 12 and later require a mutability flag on each PendingIntent; this one is
        // immutable and opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // setAutoCancel removes the notice once it is tapped.
        nm.notify(NOTE, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(context.getString(R.string.app_name) + " was updated")
                .setContentText("Now version " + version + ".")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
