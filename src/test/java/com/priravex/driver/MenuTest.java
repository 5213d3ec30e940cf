/*
 * Tests each item of MainActivity's slide-out menu by opening the menu, clicking a list position
 * and checking what starts: past and future trips at 0 and 1, the waybill at 2, the status screen
 * at 3, about at 4 and log out at 5. pick signs in and builds the main screen only on its first
 * call, so later picks in the same test reuse main and session. The tests then check the trip
 * rows, the waybill fields, the location status before and after a position report, the about
 * screen's texts and terms link, and that logging out keeps the email for the login screen.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priravex.driver.location.BackgroundLocationService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MenuTest extends AppTestBase {
    /**
     * Built by the first pick in a test and reused by later ones.
     */
    private MainActivity main;
    private SessionManager session;

    /** Opens the menu from the main screen and picks the item, as the driver would. */
    private Intent pick(int position) throws Exception {
        // JUnit creates a new instance for each test, so each test signs in once, on its first
        // pick.
        if (main == null) {
            session = signIn();
            shadowOf(app).clearNextStartedActivities();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        main.findViewById(R.id.actionbar_left_button).performClick();
        // The list click below is only meaningful while the menu is showing.
        assertTrue(MainActivity.menu.isMenuShowing());
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, position, position);
        // Null when the picked item starts no activity straight away, as log out does.
        return shadowOf(app).getNextStartedActivity();
    }

    private <T extends Activity> T open(Class<T> type, int position) throws Exception {
        Intent intent = pick(position);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }


    /**
     * Joins the four text fields of row i with " | ", so a whole row can be checked in one
     * assertion.
     */
    private static String row(TripsActivity trips, int i) {
        View v = trips.getListAdapter().getView(i, null, trips.getListView());
        return textOf(v, R.id.item_statusText) + " | " + textOf(v, R.id.item_PassengerNameText) + " | "
                + textOf(v, R.id.item_pickupText) + " | " + textOf(v, R.id.item_totalAmount);
    }

    private TripsActivity trips(int position, int rows) throws Exception {
        TripsActivity trips = open(TripsActivity.class, position);
        // The menu position reaches TripsActivity as isFutureJob: 0 lists past jobs and 1 future
        // ones.
        assertEquals(position, trips.getIntent().getIntExtra("isFutureJob", -1));
        // Rows load from the server asynchronously, so the test waits for the expected count.
        idleUntil("the trips", () -> trips.getListAdapter().getCount() == rows);
        return trips;
    }

    @Test
    public void tripsListPastAndFutureJobsAndTappingAnActiveOwnJobMakesItCurrent() throws Exception {
        // An empty pickup time on job 991 shows as "Pickup Time: " with nothing after it.
        server.job(991).put("pickupTime", "");
        TripsActivity past = trips(0, 2);
        assertEquals("#990 ARRIVED | Name: Dana Lee | Pickup: Union Square, New York, NY | Total: $25.92", row(past, 0));
        // A whole total shows without cents, as "$15", while "$25.92" keeps them.
        assertEquals("#991 ARRIVED | Name: Sam Ortiz | Pickup: Columbus Circle, New York, NY | Total: $15", row(past, 1));
        assertEquals("Pickup Time: ", textOf(past.getListAdapter().getView(1, null, past.getListView()), R.id.item_timeText));
        // Tapping a past job does not make it current and leaves the list open.
        past.getListView().performItemClick(null, 0, 0);
        assertEquals(0, session.getOrderNo());
        assertFalse(past.isFinishing());

        TripsActivity future = trips(1, 1);
        assertEquals("#1010 ACCEPTED | Name: Priya Shah | Pickup: Hudson Yards, New York, NY | Total: $0", row(future, 0));
        // Tapping this driver's accepted future job makes it current: the session holds its order
        // number, its JSON and status 2, and both the list and the menu close.
        future.getListView().performItemClick(null, 0, 0);
        assertEquals(1010, session.getOrderNo());
        assertEquals(1010, new JSONObject(session.getMessage()).getInt("orderNo"));
        assertEquals(2, session.getOrderStatus());
        assertTrue(future.isFinishing());
        assertFalse(MainActivity.menu.isMenuShowing());
    }

    @Test
    public void waybillShowsDriverVehicleRateCurrentOrderAndPhoto() throws Exception {
        WaybillActivity waybill = open(WaybillActivity.class, 2);
        ImageView photo = waybill.findViewById(R.id.photo_driver);
        // The waybill text and the driver photo arrive asynchronously, so the test waits for the
        // current order number and a loaded drawable.
        idleUntil("the waybill", () -> textOf(waybill.getWindow().getDecorView(), R.id.txt_order_no).equals("1010")
                && photo.getDrawable() != null);
        View v = waybill.getWindow().getDecorView();
        assertEquals("Alex Morgan", textOf(v, R.id.txt_driver_name));
        assertEquals("TLC-55821", textOf(v, R.id.txt_commercial_no));
        assertEquals("D1234567", textOf(v, R.id.txt_driver_license));
        assertEquals("T123456C", textOf(v, R.id.txt_license_plate));
        assertEquals("Base fare $3.00, $2.50 per mile, $0.40 per minute, minimum fare $8.00", textOf(v, R.id.txt_rate));
        assertEquals("Priya Shah", textOf(v, R.id.txt_passenger_name));
        assertEquals("Hudson Yards, New York, NY", textOf(v, R.id.txt_order_from));
        assertEquals("Newark Airport Terminal A", textOf(v, R.id.txt_order_to));
    }

    @Test
    public void statusIsRedWithHelpWithoutARecentReportAndOkAfterOne() throws Exception {
        // Runs AsyncTasks inline, so StatusActivity's check finishes when the main looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StatusActivity failed = open(StatusActivity.class, 3);
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = failed.findViewById(R.id.txtStatus);
        // With no recent position report, the status reads not OK in red and the help text is
        // shown.
        assertEquals(app.getString(R.string.locationNotOK), status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.txtStatusHelp).getVisibility());

        // Starting the service and giving a fix makes it report to the server, which records
        // lastReportAt; a status screen opened afterwards reads OK and hides the help.
        Robolectric.buildService(BackgroundLocationService.class).create().startCommand(0, 1);
        giveFix(40.7484, -73.9857, System.currentTimeMillis());
        idleUntil("the position report", () -> server.driver(7).has("lastReportAt"));
        StatusActivity ok = open(StatusActivity.class, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.statusOK), ((TextView) ok.findViewById(R.id.txtStatus)).getText().toString());
        assertEquals(View.INVISIBLE, ok.findViewById(R.id.txtStatusHelp).getVisibility());
    }

    @Test
    public void aboutShowsPartnerAppVersionCopyrightAndLinks() throws Exception {
        AboutActivity about = open(AboutActivity.class, 4);
        View v = about.getWindow().getDecorView();
        assertEquals("Metro Rides Driver", textOf(v, R.id.txt_app_name));
        assertEquals("Version 1.0", textOf(v, R.id.txt_version));
        assertEquals("© 2026 Metro Rides", textOf(v, R.id.txt_copyright));
        TextView terms = about.findViewById(R.id.txt_terms);
        assertEquals("Terms of Service", terms.getText().toString());
        // The terms text carries a URLSpan at its start, and its URL is checked.
        assertEquals("https://example.com/terms", ((Spanned) terms.getText()).getSpans(0, 1, URLSpan.class)[0].getURL());
        assertEquals(View.VISIBLE, about.findViewById(R.id.txt_privacy).getVisibility());
    }

    @Test
    public void logOutClearsTheSessionButTheEmailWhichLoginFillsIn() throws Exception {
        // Log out starts no activity directly; it completes asynchronously, and only then is the
        // login screen started.
        assertEquals(null, pick(5));
        idleUntil("the logout", () -> !session.isLoggedIn());
        assertEquals("", session.getSession());
        // Everything but the email is cleared, so the login screen can fill it in.
        assertEquals("alex.morgan@example.com", session.getEmail());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // A msg extra on the login intent is shown in the login message field.
        login.putExtra("msg", "Logged out by dispatch");
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        View v = screen.getWindow().getDecorView();
        assertEquals("alex.morgan@example.com", textOf(v, R.id.etxt_email));
        assertEquals("Logged out by dispatch", textOf(v, R.id.txt_login_msg));
    }
}
