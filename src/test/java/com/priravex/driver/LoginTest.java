package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

    @Test
    public void loginOpensMainScreenWithDriverAndVehicle() throws Exception {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        SessionManager session = signIn();
        assertEquals(7, session.getUserId());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Alex Morgan", ((TextView) main.findViewById(R.id.txtv_driver_name)).getText().toString());
        assertEquals("Toyota Camry | Sedan", ((TextView) main.findViewById(R.id.txtv_vehicle_name)).getText().toString());
        assertEquals("Metro Rides", ((TextView) main.findViewById(R.id.actionbarTitle)).getText().toString());
    }
}
