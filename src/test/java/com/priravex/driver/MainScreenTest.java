/*
 * Tests MainActivity for a signed-in driver. Opening it starts BackgroundLocationService,
 * refreshes the driver profile from the server, and moves the Mapbox camera and the car marker to
 * a position fix. Once the screen is destroyed, a locationUpdate broadcast must no longer move the
 * map. A second test checks that without location permission a cached job still opens, with a
 * toast asking for GPS.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.priravex.driver.location.BackgroundLocationService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    @Test
    public void onShiftStartsServiceRefreshesProfileAndCentresMapOnTheFix() throws Exception {
        final SessionManager session = signIn();
        // Changing the name on the server after signIn shows whether opening the screen fetches a
        // fresh profile.
        server.driver(7).put("firstName", "Alexandra");

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        assertEquals(BackgroundLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        idleUntil("the profile refresh", new Callable<Boolean>() {
            public Boolean call() {
                return session.getFirstName().equals("Alexandra");
            }
        });

        final MapboxMap map = mapOf(main);
        // Before any fix the camera sits at latitude 40.7128.
        assertEquals(40.7128, map.getCameraPosition().target.getLatitude(), 1e-9);
        giveFix(40.758, -73.9855, System.currentTimeMillis());
        idleUntil("the car on the map", new Callable<Boolean>() {
            public Boolean call() {
                return map.getMarkers().size() == 1;
            }
        });
        assertEquals(40.758, map.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(-73.9855, map.getMarkers().get(0).getPosition().getLongitude(), 1e-9);

        screen.pause().stop().destroy();
        // The screen listens for this local broadcast action; once it is destroyed, a latitude of
        // 1.0 must leave the camera at the last fix.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("locationUpdate").putExtra("latitude", 1.0));
        // Idling the main looper delivers the broadcast before the assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a closed main screen takes no positions", 40.758, map.getCameraPosition().target.getLatitude(), 1e-9);
    }

    @Test
    public void withoutLocationPermissionACachedJobStillOpens() throws Exception {
        SessionManager session = signIn();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        session.setOrderNo(1010);
        session.setMessage(server.job(1010).toString());
        session.setOrderStatus(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The missing permission is reported by toast, but the title still shows the cached job's
        // order number.
        assertEquals("Please enable GPS for the app", ShadowToast.getTextOfLatestToast());
        assertEquals("Order# 1010", textOf(main, R.id.actionbarTitle));
    }
}
