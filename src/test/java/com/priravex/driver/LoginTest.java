/*
 * Tests the login path. A MainActivity opened without a session redirects to LoginActivity, an
 * empty form is refused with a toast, and signIn leaves the session holding the driver's id and
 * server session. The main screen then shows the driver, the vehicle and the title. A second test
 * checks that a refused password shows the server's message and leaves the driver signed out on
 * the login screen.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void loginOpensMainScreenWithDriverAndVehicle() throws Exception {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no session, opening MainActivity starts LoginActivity straight away.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        // Tapping login with both fields empty gives the local empty-form message.
        assertEquals(app.getString(R.string.msg_login_empty), ShadowToast.getTextOfLatestToast());

        SessionManager session = signIn();
        assertEquals(7, session.getUserId());
        assertEquals(server.driver(7).getString("session"), session.getSession());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Alex Morgan", textOf(main, R.id.txtv_driver_name));
        assertEquals("Toyota Camry | Sedan", textOf(main, R.id.txtv_vehicle_name));
        assertEquals("Metro Rides", textOf(main, R.id.actionbarTitle));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etxt_email)).setText("alex.morgan@example.com");
        ((EditText) login.findViewById(R.id.etxt_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The refusal arrives asynchronously, so the test idles until the server's text has been
        // toasted.
        idleUntil("the refusal", () -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new SessionManager(app).isLoggedIn());
        assertFalse(login.isFinishing());
    }
}
