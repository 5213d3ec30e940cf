/*
 * Drives the end-of-trip flow on the main screen and checks the intent it starts next. The endTrip
 * helper puts job n into the session at order status 9, builds MainActivity and taps the action
 * button three times. The first tap's confirmation is declined, the second is confirmed while the
 * server returns error pages, and the third is confirmed and succeeds. Only the last tap moves the
 * server's job to status 10 and clears the session's order number. The test then checks the
 * resulting intent for job 1010, which goes to FareViewActivity, and for job 1004, which goes to
 * FareSummaryViewActivity.
 */
package com.priravex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class EndOfTripTest extends AppTestBase {

    private Intent endTrip(SessionManager session, int n) throws Exception {
        session.setOrderNo(n);
        // The cached message is the server's job JSON with this driver's id and status 9 added, so
        // MainActivity treats it as the driver's own job at that stage.
        session.setMessage(server.job(n).put("driverId", 7).put("orderStatus", 9).toString());
        session.setOrderStatus(9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops intents started during setup, so that after the flow the next started activity is
        // the one the end of trip opens.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.btnAction).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Has the passenger arrived at the destination?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        // Declining the confirmation leaves the job on the server untouched.
        assertEquals(9, server.job(n).getInt("orderStatus"));
        serveErrorPages(true);
        main.findViewById(R.id.btnAction).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the failed request the screen must be touchable again with its progress bar gone,
        // or the retry click below would not reach the button.
        idleUntil("the failed fare", () -> touchable(main) && main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        serveErrorPages(false);
        main.findViewById(R.id.btnAction).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the fare screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(10, server.job(n).getInt("orderStatus"));
        assertEquals(0, session.getOrderNo());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void endingTheTripOpensTheFareScreenWithTheServersAmounts() throws Exception {
        SessionManager session = signIn();
        Intent fare = endTrip(session, 1010);
        JSONObject job = server.job(1010);
        // Job 1010 leads to the fare screen, carrying the server's amounts and the passenger's
        // stored details, including whether a credit card is on file.
        assertEquals(FareViewActivity.class.getName(), fare.getComponent().getClassName());
        assertEquals(1010, fare.getIntExtra("orderNo", 0));
        assertEquals(503, fare.getIntExtra("passengerId", 0));
        assertTrue(job.getDouble("baseAmount") > 0);
        assertEquals(job.getDouble("baseAmount"), fare.getDoubleExtra("baseAmount", 0), 1e-9);
        assertEquals(job.getDouble("totalAmount"), fare.getDoubleExtra("totalAmount", 0), 1e-9);
        assertEquals("5f1c2a9e-0b7d-4c1e-9a51-000000000503", fare.getStringExtra("passengerUUID"));
        assertEquals("priya.shah@example.com", fare.getStringExtra("passengerEmail"));
        assertTrue(fare.getBooleanExtra("hasCreditCard", false));

        Intent prepaid = endTrip(session, 1004);
        assertEquals(FareSummaryViewActivity.class.getName(), prepaid.getComponent().getClassName());
        assertEquals(1004, prepaid.getIntExtra("orderNo", 0));
        // Job 1004 is flagged prepaid, so ending it skips the fare screen and carries only the
        // total.
        assertTrue(prepaid.getBooleanExtra("isPrepaid", false));
        assertEquals(server.job(1004).getDouble("totalAmount"), prepaid.getDoubleExtra("totalAmount", 0), 1e-9);
    }
}
