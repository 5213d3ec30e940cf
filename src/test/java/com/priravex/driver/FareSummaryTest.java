/*
 * Tests FareSummaryViewActivity for prepaid job 1004: the amounts shown, the thumbs rating toggle,
 * submitting the rating with the passenger's email, and the session reset when the screen stops.
 * shownImage reports which drawable resource an ImageView was set from, so the toggle can be
 * checked by resource id. The second test covers a job with no known email, where the driver types
 * one and a failed submit is retried.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FareSummaryTest extends PaymentTestBase {

    private static int shownImage(FareSummaryViewActivity s, int id) {
        // getCreatedFromResId is Robolectric's record of the resource the drawable was loaded
        // from.
        return shadowOf(((ImageView) s.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ratingIsSubmittedAndLeavingResetsTheOrder() throws Exception {
        ActivityController<FareSummaryViewActivity> screen =
                Robolectric.buildActivity(FareSummaryViewActivity.class, endTrip(1004)).setup();
        FareSummaryViewActivity summary = screen.get();
        assertEquals("$29.95", textOf(summary, R.id.txt_base_amount));
        assertEquals("$29.95", textOf(summary, R.id.txt_total_amount));
        // The email field stays hidden when the intent already carries the passenger's email.
        assertEquals(View.GONE, summary.findViewById(R.id.txt_email).getVisibility());

        // The two thumbs act as one choice: picking one shows it coloured and puts the other back
        // to its plain image.
        summary.findViewById(R.id.driver_thumb_down).performClick();
        assertEquals(R.drawable.thumb_up, shownImage(summary, R.id.driver_thumb_up));
        assertEquals(R.drawable.thumb_down_red, shownImage(summary, R.id.driver_thumb_down));
        summary.findViewById(R.id.driver_thumb_up).performClick();
        assertEquals(R.drawable.thumb_up_green, shownImage(summary, R.id.driver_thumb_up));
        assertEquals(R.drawable.thumb_down, shownImage(summary, R.id.driver_thumb_down));

        summary.findViewById(R.id.btn_submit).performClick();
        // Submitting returns to MainActivity with CLEAR_TOP set, and the server records the rating
        // and the passenger's email.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals(true, server.job(1004).getBoolean("driverRatePassenger"));
        assertEquals("dana.lee@example.com", server.job(1004).getString("passengerEmail"));

        SessionManager session = new SessionManager(app);
        // The status flag is still 1 while the summary is open; only stopping the screen resets it
        // and the order number to 0.
        assertEquals(1, session.getStatusFlag());
        screen.pause().stop();
        assertEquals(0, session.getOrderNo());
        assertEquals(0, session.getStatusFlag());
    }

    @Test
    public void withoutAKnownEmailTheTypedOneIsSent() throws Exception {
        FareSummaryViewActivity summary = open(FareSummaryViewActivity.class,
                new Intent(endTrip(1004)).putExtra("passengerEmail", ""));
        EditText email = summary.findViewById(R.id.txt_email);
        assertEquals(View.VISIBLE, email.getVisibility());
        email.setText("dana@work.example");
        serveErrorPages(true);
        summary.findViewById(R.id.btn_submit).performClick();
        next(MainActivity.class); // an error page still leads back to the main screen
        serveErrorPages(false);
        // The second submit, with the server working again, is the one that stores the typed email
        // on the job.
        summary.findViewById(R.id.btn_submit).performClick();
        next(MainActivity.class);
        assertEquals("dana@work.example", server.job(1004).getString("passengerEmail"));
    }
}
