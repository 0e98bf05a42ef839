/*
 * Handles only the package-replaced broadcast: ignores null or other intents, sets UpdateCheck's
 * small icon, then calls UpdateCheck.afterReplaced with the context.
 */
package app.mymap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Runs the post-update steps at the moment the package is replaced.
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        UpdateCheck.SMALL_ICON = R.drawable.ic_pin;
        UpdateCheck.afterReplaced(context);
    }
}
