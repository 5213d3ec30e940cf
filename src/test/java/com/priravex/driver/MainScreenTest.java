package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.priravex.driver.location.BackgroundLocationService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestBase {

    @Test
    public void onShiftStartsServiceRefreshesProfileAndCentresMapOnTheFix() throws Exception {
        final SessionManager session = signIn();
        server.driver(7).put("firstName", "Alexandra");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BackgroundLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        idleUntil("the profile refresh", new Callable<Boolean>() {
            public Boolean call() {
                return session.getFirstName().equals("Alexandra");
            }
        });

        final MapboxMap map = mapOf(main);
        assertEquals(40.7128, map.getCameraPosition().target.getLatitude(), 1e-9);
        giveFix(40.758, -73.9855, System.currentTimeMillis());
        idleUntil("the car on the map", new Callable<Boolean>() {
            public Boolean call() {
                return map.getMarkers().size() == 1;
            }
        });
        assertEquals(40.758, map.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(-73.9855, map.getMarkers().get(0).getPosition().getLongitude(), 1e-9);
    }
}
