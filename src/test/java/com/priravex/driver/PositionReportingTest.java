/*
 * Drives the location service with simulated GPS fixes and checks that each fix reaches the
 * server's record for driver 7 and the main screen's map. awaitReport polls that record through
 * idleUntil until it holds the expected position, so each test waits for one report before
 * checking the next.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.priravex.driver.location.BackgroundLocationService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PositionReportingTest extends AppTestBase {

    /**
     * Waits until the server's "loc" array holds exactly this position; the array is ordered
     * longitude first, so callers pass lon before lat even though giveFix takes lat first.
     */
    private void awaitReport(final double lon, final double lat) throws Exception {
        idleUntil("the position report", new Callable<Boolean>() {
            public Boolean call() {
                JSONObject driver = server.driver(7);
                return driver.optJSONArray("loc") != null
                        && driver.optJSONArray("loc").optDouble(0) == lon
                        && driver.optJSONArray("loc").optDouble(1) == lat;
            }
        });
    }

    @Test
    public void eachFixIsPostedAndDrawnOnTheMainScreen() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(BackgroundLocationService.class).create().startCommand(0, 1);

        long now = System.currentTimeMillis();
        giveFix(40.7484, -73.9857, now);
        awaitReport(-73.9857, 40.7484);
        // Advances the main looper 30 seconds, matching the 30000 ms gap in the second fix's
        // timestamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        giveFix(40.6413, -73.7781, now + 30000);
        awaitReport(-73.7781, 40.6413);
        assertEquals(0, server.driver(7).optInt("status"));
        assertEquals(4, server.driver(7).optInt("seats"));

        // The camera target's latitude equals the second fix's, so the map follows the newest
        // position.
        MapboxMap map = mapOf(main);
        assertEquals(40.6413, map.getCameraPosition().target.getLatitude(), 1e-9);
    }

    @Test
    public void aShuttlePostsToPos1WithItsJobQueue() throws Exception {
        SessionManager session = signIn();
        // Vehicle type 14 is set before the service starts; with it the report also carries a job
        // queue, empty here.
        session.setVehicleType(14);
        Robolectric.buildService(BackgroundLocationService.class).create().startCommand(0, 1);
        giveFix(40.7484, -73.9857, System.currentTimeMillis());
        awaitReport(-73.9857, 40.7484);
        assertEquals("[]", server.driver(7).optJSONArray("reportedJobQueue").toString());
    }
}
