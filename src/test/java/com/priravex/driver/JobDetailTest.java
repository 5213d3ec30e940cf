/*
 * Tests JobDetailActivity as MainActivity opens it for an accepted job at status 2: the fields
 * shown, the stop list, the call intent and cancelling through CancelTripActivity. openDetail puts
 * the job in the session and captures the for-result intent that MainActivity starts. cancel
 * builds the cancel screen, hands its result back to the detail screen by hand and waits for the
 * server's status to change. The main and detail fields keep that state, so the test can finally
 * return the detail result to MainActivity.
 */
package com.priravex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class JobDetailTest extends AppTestBase {
    private SessionManager session;
    private MainActivity main;
    /**
     * The for-result intent from the latest openDetail, kept so its request code can be checked
     * and its result later delivered to main.
     */
    private IntentForResult detail;

    private ActivityController<JobDetailActivity> openDetail(int n) throws Exception {
        session.setOrderNo(n);
        session.setMessage(server.job(n).put("driverId", 7).put("orderStatus", 2).toString());
        session.setOrderStatus(2);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.btnDetail).performClick();
        detail = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(JobDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // Robolectric does not start the captured activity itself, so the detail screen is built
        // from the intent.
        return Robolectric.buildActivity(JobDetailActivity.class, detail.intent).setup();
    }

    /**
     * Taps the call button and returns the tel: URI of the ACTION_CALL intent it starts.
     */
    private static String call(JobDetailActivity d) {
        d.findViewById(R.id.btnCall).performClick();
        Intent dial = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        return dial.getDataString();
    }

    private void cancel(int n, JobDetailActivity d, int button, int status) throws Exception {
        d.findViewById(R.id.btnCancel).performClick();
        IntentForResult ask = shadowOf(d).getNextStartedActivityForResult();
        CancelTripActivity c = Robolectric.buildActivity(CancelTripActivity.class, ask.intent).setup().get();
        c.findViewById(button).performClick();
        // Robolectric does not pass results between activities, so the cancel screen's result code
        // and intent are delivered to the detail screen here.
        shadowOf(d).receiveResult(ask.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        // The cancel reaches the server asynchronously; the status depends on the button, 8 for
        // no-show and 11 for a driver cancel in this test.
        idleUntil("the cancel on the server", () -> server.job(n).getInt("orderStatus") == status);
        // A completed cancel clears the order number and cached message, and closes the detail
        // screen with RESULT_OK.
        assertEquals(0, session.getOrderNo());
        assertEquals("", session.getMessage());
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
    }

    @Test
    public void detailShowsTheJobCallsThePassengerAndCancels() throws Exception {
        session = signIn();
        ActivityController<JobDetailActivity> controller = openDetail(1003);
        JobDetailActivity d = controller.get();
        View screen = d.getWindow().getDecorView();
        assertEquals(1000, detail.requestCode);
        assertEquals("Jordan Blake", textOf(screen, R.id.txtPassengerName));
        assertEquals("Sedan", textOf(screen, R.id.txt_identifier));
        assertEquals("11 Wall St, New York, NY", textOf(screen, R.id.txt_pickup_address));
        assertEquals("1000 5th Ave, New York, NY", textOf(screen, R.id.txt_dropoff_address));
        assertEquals("Passengers: 2. Note:Two bags", textOf(screen, R.id.txt_passenger_num));
        // The expected pickup time is converted to the device's time zone and formatted with the
        // same pattern, so the check holds wherever the test runs.
        assertEquals(OffsetDateTime.parse(server.job(1003).getString("pickupTime")).atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("hh:mm a M/dd E")), textOf(screen, R.id.txt_pickup_time));
        assertEquals(2, d.getListAdapter().getCount());
        View stop = d.getListAdapter().getView(1, null, d.getListView());
        assertEquals("Stop 2", textOf(stop, R.id.label_stop));
        assertEquals("Grand Central Terminal, New York, NY", textOf(stop, R.id.txt_location));
        assertEquals("tel:2125550188", call(d));

        // Pausing and resuming makes the screen reread the changed cached message; the stop count
        // stays the same and the dialled number is now in international form.
        session.setMessage(server.job(1003).put("passengerCountryPhoneCode", "44").toString());
        controller.pause().resume();
        assertEquals(2, d.getListAdapter().getCount());
        assertEquals("tel:+12125550188", call(d));
        cancel(1003, d, R.id.btn_no_show, 8);

        d = openDetail(1010).get();
        // The scheduled job adds a prefix to the vehicle type, and with no note the passenger line
        // shows only the count.
        assertEquals("Scheduled Job | Sedan", textOf(d.getWindow().getDecorView(), R.id.txt_identifier));
        assertEquals("Passengers: 1", textOf(d.getWindow().getDecorView(), R.id.txt_passenger_num));
        cancel(1010, d, R.id.btn_driver_cancel, 11);
        // Handing the detail result to MainActivity puts it back in its no-job state, with the
        // default title and a hidden action button.
        shadowOf(main).receiveResult(detail.intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
        assertEquals("Metro Rides", textOf(main.getWindow().getDecorView(), R.id.actionbarTitle));
        assertEquals(View.GONE, main.findViewById(R.id.btnAction).getVisibility());
    }
}
