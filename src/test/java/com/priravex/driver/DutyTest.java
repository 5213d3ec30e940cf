/*
 * Covers going off and on duty. The main helper signs in only when the test has no session yet, so
 * it reuses one a test has already set up. It clears the recorded starts, so each check sees only
 * what the new MainActivity did. The tests cover the shift button followed by a confirmed dialog,
 * the same button while a job is on, and a launch while off shift through GoOnDutyActivity and
 * back.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.priravex.driver.location.BackgroundLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DutyTest extends AppTestBase {
    private SessionManager session;

    private MainActivity main() throws Exception {
        if (session == null) {
            session = signIn();
        }
        // Clearing here discards the activities and services started during sign-in.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String nextStarted() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void offDutyPostsTheLastPositionStopsTheServiceAndOpensGoOnDuty() throws Exception {
        MainActivity main = main();
        giveFix(40.7484, -73.9857, System.currentTimeMillis());
        // Delivers the simulated fix before the shift button is pressed, so that the off-duty
        // report has a position.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.actionbar_right_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the off-duty report", () -> server.driver(7).optInt("status") == 2);
        // The server stores loc as longitude first, then latitude.
        assertEquals(-73.9857, server.driver(7).getJSONArray("loc").getDouble(0), 1e-9);
        assertEquals(40.7484, server.driver(7).getJSONArray("loc").getDouble(1), 1e-9);
        assertEquals(BackgroundLocationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(GoOnDutyActivity.class.getName(), nextStarted());
        assertFalse(session.getShift());
        assertEquals(2, session.getStatusFlag());
        assertTrue(main.isFinishing());
    }

    @Test
    public void offDutyIsRefusedWhileAJobIsOn() throws Exception {
        // Signed in here, so main() keeps this session and its job instead of logging in again.
        session = signIn();
        session.setOrderNo(1010);
        session.setMessage(server.job(1010).toString());
        // With order 1010 at status 2 as the current job, MainActivity hides the shift button and
        // ignores taps on it.
        session.setOrderStatus(2);
        View shift = main().findViewById(R.id.actionbar_right_button);
        shift.performClick();
        assertEquals(View.INVISIBLE, shift.getVisibility());
        // No confirmation dialog means the off-duty path never started.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(session.getShift());
    }

    @Test
    public void offShiftLaunchOpensGoOnDutyWhoseButtonPutsTheDriverBackOnShift() throws Exception {
        session = signIn();
        session.setShift(false);
        main();
        Intent goOn = shadowOf(app).getNextStartedActivity();
        assertEquals(GoOnDutyActivity.class.getName(), goOn.getComponent().getClassName());
        // MainActivity sets the flag to 2 when it sends an off-shift driver to GoOnDutyActivity.
        assertEquals(2, session.getStatusFlag());
        GoOnDutyActivity duty = Robolectric.buildActivity(GoOnDutyActivity.class, goOn).setup().get();
        duty.findViewById(R.id.btn_go_on_duty).performClick();
        assertTrue(session.getShift());
        // A flag of 0 shows that the go-on-duty handler found no current job.
        assertEquals(0, session.getStatusFlag());
        assertTrue(duty.isFinishing());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Launching MainActivity from the intent that GoOnDutyActivity sent starts the location
        // service again.
        Robolectric.buildActivity(MainActivity.class, back).setup();
        assertEquals(BackgroundLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
