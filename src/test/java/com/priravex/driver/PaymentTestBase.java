package com.priravex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Ends a trip on the main screen and follows the screens the app opens after it. */
abstract class PaymentTestBase extends AppTestBase {

    /** Driver 7 ends job n (onboard) on MainActivity; returns the intent of the screen the app opens. */
    protected Intent endTrip(int n) throws Exception {
        SessionManager session = new SessionManager(app).isLoggedIn() ? new SessionManager(app) : signIn();
        server.job(n).put("driverId", 7).put("orderStatus", 9);
        session.setOrderNo(n);
        session.setMessage(server.job(n).toString());
        session.setOrderStatus(9);
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btnAction).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent opened = next(n == 1004 ? FareSummaryViewActivity.class : FareViewActivity.class);
        while (shadowOf(app).getNextStartedActivity() != null) { } // the login's own start of MainActivity
        return opened;
    }

    /** Waits until the app starts the given screen and returns its intent (Robolectric hands out the latest first). */
    protected Intent next(Class<? extends Activity> screen) throws Exception {
        Intent[] found = new Intent[1];
        idleUntil(screen.getSimpleName(), () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

}
