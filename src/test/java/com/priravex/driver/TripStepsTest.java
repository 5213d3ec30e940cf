/*
 * Walks a job through the main screen's action button, checking the button label, the location
 * text and the navigation target at each status, and how a missing job is polled for. mainOn seeds
 * the session and the server with one job. step taps the button and waits until both show the new
 * status, and navigate reads the maps intent the GPS button starts.
 */
package com.priravex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TripStepsTest extends AppTestBase {
    /**
     * Set by each test's signIn before the helpers use it.
     */
    private SessionManager session;

    /**
     * Marks the server's job as driver 7's at the given status and stores the same JSON in the
     * session; started screens are then cleared so navigate reads only the maps intent.
     */
    private MainActivity mainOn(int n, int status) throws Exception {
        session.setOrderNo(n);
        session.setMessage(server.job(n).put("driverId", 7).put("orderStatus", status).toString());
        session.setOrderStatus(status);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        return main;
    }


    private String step(MainActivity main, int status) throws Exception {
        main.findViewById(R.id.btnAction).performClick();
        // Waits for the session, then requires the server's job 1010 to match, so step only fits
        // that order.
        idleUntil("status " + status, () -> session.getOrderStatus() == status);
        assertEquals(status, server.job(1010).getInt("orderStatus"));
        return textOf(main, R.id.btnAction);
    }

    private String navigate(MainActivity main) {
        main.findViewById(R.id.btnGPS).performClick();
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The destination is the daddr query parameter of the VIEW intent.
        return maps.getData().getQueryParameter("daddr");
    }

    @Test
    public void actionButtonStepsTheTripAndGpsNavigates() throws Exception {
        session = signIn();
        MainActivity main = mainOn(1010, 2);
        assertEquals("Order# 1010", textOf(main, R.id.actionbarTitle));
        assertEquals("Start Job", textOf(main, R.id.btnAction));
        assertTrue(textOf(main, R.id.txtLocation).startsWith("Sedan Pickup: Hudson Yards, New York, NY Pickup time: "));
        // At status 2 the target is the drop-off, at 6 the pickup, and at 9 the drop-off again.
        assertEquals("Newark Airport Terminal A", navigate(main));
        serveErrorPages(true);
        main.findViewById(R.id.btnAction).performClick();
        // A failed step leaves the label unchanged once the screen is touchable again.
        idleUntil("the failed step", () -> touchable(main) && main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Start Job", textOf(main, R.id.btnAction));
        serveErrorPages(false);
        assertEquals("Arrived at Pickup", step(main, 6));
        assertEquals("Hudson Yards, New York, NY", navigate(main));
        assertEquals("Start Trip", step(main, 7));
        // At status 7 the label gains a counter from "00 : 01" through "00 : 09".
        idleUntil("the waiting counter", () -> textOf(main, R.id.btnAction).matches("Start Trip \\(Waiting 00 : 0[1-9]\\)"));
        assertEquals("End Trip", step(main, 9));
        assertEquals("Sedan Drop-off: Newark Airport Terminal A", textOf(main, R.id.txtLocation));
        // Over a second later the label is still End Trip, so no waiting counter rewrites it at
        // status 9.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("End Trip", textOf(main, R.id.btnAction));
        assertEquals("Newark Airport Terminal A", navigate(main));

        MainActivity noDropoff = mainOn(1005, 9);
        // Job 1005 has no drop-off, so the text asks the passenger, and GPS shows a toast without
        // starting any screen.
        assertEquals("Sedan. Flat Rate Drop-off: Ask passenger", textOf(noDropoff, R.id.txtLocation));
        noDropoff.findViewById(R.id.btnGPS).performClick();
        assertEquals("Destination is not set.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anOrderWithoutItsJobPollsUntilTheServerHasIt() throws Exception {
        session = signIn();
        // Driver 0 keeps the job from this driver while the session already holds its number with
        // an empty message.
        server.job(1010).put("driverId", 0);
        session.setOrderNo(1010);
        session.setMessage("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long firstPoll = System.currentTimeMillis() + 1000;
        // Waits past one second of wall-clock time for a first poll, with the title still the
        // default.
        idleUntil("a first poll", () -> System.currentTimeMillis() > firstPoll);
        assertEquals("Metro Rides", textOf(main, R.id.actionbarTitle));
        server.job(1010).put("driverId", 7);
        // Once the job is assigned, a later poll loads it and the screen moves to status 2.
        idleUntil("the polled job", () -> textOf(main, R.id.actionbarTitle).equals("Order# 1010"));
        assertEquals("Start Job", textOf(main, R.id.btnAction));
        assertEquals(2, session.getOrderStatus());
    }
}
