/*
 * Stand-in for the phone: the host's part only. It starts MapServer (the stand-in services) on
 * port 8642, points the app's tile, search and route addresses at it, gives the stand-in GPS one
 * fix, and launches MainActivity under Robolectric, then keeps it running and writes what the
 * screen shows to target/screen.png every few seconds. It drives nothing in the app itself.
 * Run: mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false (stop it with Ctrl-C).
 */
package app.mymap;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    @Test public void run() throws Exception {
        MapServer server = MapServer.start(8642);
        String base = "http://127.0.0.1:8642/";
        Tiles.URL_FORM = base + "tiles/%d/%d/%d.png";
        Search.SERVER = base;
        Route.SERVER = base;
        System.out.println("Sync pairing code: " + server.code);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.3293);
        fix.setLongitude(18.0686);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MyMap runs; the screen is written to target/screen.png");
        for (long next = 0; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() < next) continue;
            next = System.currentTimeMillis() + 3000;
            View screen = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
