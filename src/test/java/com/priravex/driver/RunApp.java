/*
 * Runs the app end to end as one Robolectric test and reports what the main screen shows. It
 * launches the main screen with no login, follows it to the login screen and signs in through the
 * form. It then opens the main screen from the intent the login starts, feeds one GPS fix and
 * waits until the map carries one marker. Finally it prints the header texts and the map centre
 * and draws the whole window into target/main-screen.png; native graphics mode makes that drawing
 * produce real pixels.
 */
package com.priravex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): runs the app in Robolectric against the stand-in server,
 * doing only the host's part, prints what the main screen shows and saves a PNG of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        // The launcher opens MainActivity, which finds no login and opens LoginActivity.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The only started screen at this point is the login screen the main screen opened.
        Intent loginIntent = shadowOf(app).getNextStartedActivity();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.etxt_email)).setText("alex.morgan@example.com");
        ((EditText) login.findViewById(R.id.etxt_password)).setText("driver123");
        login.findViewById(R.id.btn_login).performClick();
        // Waits for the login screen to finish; the main-screen intent read next is the one it
        // starts.
        idleUntil("login", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });

        Intent mainIntent = shadowOf(app).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();

        // The phone's GPS gives a fix near Times Square.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.758);
        fix.setLongitude(-73.9855);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is injected through the shadow location manager, the way a device GPS would
        // deliver it.
        shadowOf(lm).simulateLocation(fix);
        // A one-element array lets the anonymous callback hand the map back to this method.
        final MapboxMap[] map = new MapboxMap[1];
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(MapboxMap mapboxMap) {
                map[0] = mapboxMap;
            }
        });
        // A single marker means the car has been drawn for the fix.
        idleUntil("the car on the map", new Callable<Boolean>() {
            public Boolean call() {
                return map[0].getMarkers().size() == 1;
            }
        });

        System.out.println("Title:   " + textOf(main, R.id.actionbarTitle));
        System.out.println("Driver:  " + textOf(main, R.id.txtv_driver_name));
        System.out.println("Vehicle: " + textOf(main, R.id.txtv_vehicle_name));
        System.out.println("Shift:   " + textOf(main, R.id.actionbar_right_button));
        LatLng centre = map[0].getCameraPosition().target;
        System.out.println("Map:     centred on " + centre.getLatitude() + ", " + centre.getLongitude()
                + " with " + map[0].getMarkers().size() + " car marker");

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the drawing below captures the full
        // window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen:  target/main-screen.png");
    }

}
