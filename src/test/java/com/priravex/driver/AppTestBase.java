/*
 * Gives each test a fresh ride server loaded from the seed on a free port, and points the app at
 * it through the priravex.api.base system property, which is cleared after every test. The helpers
 * drive the app as the driver would: signIn logs in through the real login screen, giveFix feeds
 * in a GPS position, and serveErrorPages swaps in a server that fails every request. idleUntil
 * pumps the main looper until an asynchronous answer has landed.
 */
package com.priravex.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rideserver.RideServer;

/**
 * Starts the stand-in ride server from the seed for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected RideServer server;
    protected Application app;
    private HttpServer errorPages;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; the one it took is read back with port().
        server = RideServer.start(0, "stubs/seed.json");
        System.setProperty("priravex.api.base", "http://127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        // Location permissions are granted up front so that screens needing a fix do not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
        if (errorPages != null) {
            errorPages.stop(0);
        }
        // Cleared so that a later test cannot reach this test's stopped server.
        System.clearProperty("priravex.api.base");
    }

    /** Points the app at a server that answers every request with a plain-text error page (true), or back at the seed's. */
    protected void serveErrorPages(boolean on) throws Exception {
        if (errorPages == null) {
            // Created on first use only and kept for the rest of the test; stopServer shuts it
            // down.
            errorPages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            errorPages.createContext("/", exchange -> {
                byte[] page = "<html>Internal Server Error</html>".getBytes("UTF-8");
                // A 500 status with an HTML body tests the path where a failure carries no JSON.
                exchange.sendResponseHeaders(500, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            errorPages.start();
        }
        // Both servers stay up and only the property changes, so switching back returns to the
        // seed server with whatever state the test gave it earlier.
        System.setProperty("priravex.api.base", "http://127.0.0.1:" + (on ? errorPages.getAddress().getPort() : server.port()));
    }

    /** Runs the main looper until the condition holds, while the server's answers arrive. */
    protected void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // HTTP answers arrive on other threads and post their callbacks to the main looper, so
            // it is idled before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends after about 10 seconds if the condition never
                // holds.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Logs in as the seed driver through LoginActivity, as the driver would. */
    protected SessionManager signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etxt_email)).setText("alex.morgan@example.com");
        ((EditText) login.findViewById(R.id.etxt_password)).setText("driver123");
        login.findViewById(R.id.btn_login).performClick();
        // A separate SessionManager over the same application reads the state that the login
        // screen stores.
        final SessionManager session = new SessionManager(app);
        idleUntil("login", new Callable<Boolean>() {
            public Boolean call() {
                return session.isLoggedIn();
            }
        });
        return session;
    }

    /** Gives the phone a GPS fix, as the device would. */
    protected void giveFix(double lat, double lon, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    protected static MapboxMap mapOf(Activity main) {
        // A one-element array lets the anonymous callback store the map; the method returns
        // whatever the callback stored by the time getMapAsync returns.
        final MapboxMap[] map = new MapboxMap[1];
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(MapboxMap mapboxMap) {
                map[0] = mapboxMap;
            }
        });
        return map[0];
    }

    /** True once the screen takes taps again, after a request blocked them. */
    protected static boolean touchable(Activity activity) {
        // A result of zero means the window does not have FLAG_NOT_TOUCHABLE set.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    protected static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
