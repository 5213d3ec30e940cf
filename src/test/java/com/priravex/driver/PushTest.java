/*
 * Feeds push payloads to the messaging service and checks what each one does. Offers open the
 * incoming-job screen only when the guards allow, and accepting or declining updates both the
 * server's job and the session. A cancel push resets the current job, and other codes log out,
 * restart location updates or rebroadcast. Each test signs in first; push clears earlier started
 * screens, so the intent it returns comes from that one message, or is null when the message opens
 * nothing.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.messaging.RemoteMessage;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.priravex.driver.location.BackgroundLocationService;

import java.time.Duration;

import org.joda.time.format.ISODateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTestBase {

    /** The host delivers a push whose data "body" is the given JSON; returns the screen it opens. */
    Intent push(String body) {
        shadowOf(app).clearNextStartedActivities();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("from", "/topics/driver-7");
        data.putString("body", body);
        service.onMessageReceived(new RemoteMessage(data));
        // Returns null when the push starts no screen, which the guard test relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Code 2 wraps the server's current JSON for the order, so changes made to server.job show up
     * in offers built afterwards.
     */
    String offer(int orderNo) {
        return "{\"code\":2,\"data\":" + server.job(orderNo) + "}";
    }

    IncomingJobActivity offerScreen(int orderNo) {
        return Robolectric.buildActivity(IncomingJobActivity.class, push(offer(orderNo))).setup().get();
    }

    @Test
    public void anAcceptedOfferBecomesTheCurrentJob() throws Exception {
        SessionManager session = signIn();
        String offer = offer(1001);
        IncomingJobActivity screen = offerScreen(1001);

        assertEquals("Sedan", textOf(screen, R.id.txt_identifier));
        assertEquals("350 5th Ave, New York, NY", textOf(screen, R.id.txt_pickup_address));
        // The pickup time is expected as the server's ISO value reformatted to hour, minute,
        // AM/PM, month/day and weekday.
        assertEquals(ISODateTimeFormat.dateTime().parseDateTime(server.job(1001).getString("pickupTime"))
                .toString("hh:mm a M/dd E"), textOf(screen, R.id.txt_pickup_time));
        assertTrue(session.getHasOngoingMessage());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the offer.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        MapboxMap map = mapOf(screen);
        assertEquals(40.7484, map.getMarkers().get(0).getPosition().getLatitude(), 1e-9);
        // Three simulated seconds leave the countdown between 20 and 22; the decline test's
        // 26-second idle is long enough for it to close the screen on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int left = ((ProgressBar) screen.findViewById(R.id.myProgress)).getProgress();
        assertTrue("countdown at " + left, left >= 20 && left <= 22);
        // The label shows the same count as the bar, zero-padded to two digits, so 9 would show as
        // 09.
        assertEquals(String.format("%02d", left), textOf(screen, R.id.text_onbar));

        screen.findViewById(R.id.accept_button).performClick();
        idleUntil("the accept", screen::isFinishing);
        // The server marks the job 2 while the session records status 6, and the stored message is
        // the whole code-2 envelope, not just the job.
        assertEquals(2, server.job(1001).getInt("orderStatus"));
        assertEquals(7, server.job(1001).getInt("driverId"));
        assertEquals(1001, session.getOrderNo());
        assertEquals(6, session.getOrderStatus());
        assertEquals(offer, session.getMessage());
    }

    @Test
    public void aScheduledOfferIsBookedAsAccepted() throws Exception {
        SessionManager session = signIn();
        IncomingJobActivity screen = offerScreen(1002);
        // Order 1002 is a scheduled job, so its label gets a prefix before the vehicle name.
        assertEquals("Scheduled Job | Sedan", textOf(screen, R.id.txt_identifier));
        // With error pages served, the accept fails: the screen stays open, becomes touchable
        // again and hides its progress bar, so a second tap can retry.
        serveErrorPages(true);
        screen.findViewById(R.id.accept_button).performClick();
        idleUntil("the failed accept", () -> touchable(screen) && screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertFalse(screen.isFinishing());
        serveErrorPages(false);
        screen.findViewById(R.id.accept_button).performClick();
        idleUntil("the accept", screen::isFinishing);
        // A scheduled accept leaves the session at status 2 and announces the booking with a
        // toast.
        assertEquals(2, session.getOrderStatus());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Scheduled job booked"));
    }

    @Test
    public void declineClearsTheOfferAndTheCountdownClosesIt() throws Exception {
        SessionManager session = signIn();
        IncomingJobActivity declined = offerScreen(1003);
        declined.findViewById(R.id.reject_button).performClick();
        idleUntil("the decline", declined::isFinishing);
        // Declining sets the server status to 3 and clears the session's order number and ongoing
        // flag.
        assertEquals(3, server.job(1003).getInt("orderStatus"));
        assertEquals(0, session.getOrderNo());
        assertFalse(session.getHasOngoingMessage());

        IncomingJobActivity ignored = offerScreen(1001);
        // Nothing is tapped; the countdown alone closes the screen, clears the ongoing flag and
        // leaves the server status at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertTrue(ignored.isFinishing());
        assertFalse(session.getHasOngoingMessage());
        assertEquals(1, server.job(1001).getInt("orderStatus"));
    }

    @Test
    public void offersPassOnlyTheGuards() throws Exception {
        SessionManager session = signIn();
        // Each guard is checked alone: shift off, then an offer already on screen, then a
        // different current job.
        session.setShift(false);
        assertNull(push(offer(1001)));
        session.setShift(true);
        session.setHasOngoingMessage(true);
        assertNull(push(offer(1001)));
        session.setHasOngoingMessage(false);

        // Order 1010 in the session makes the driver busy; offer 1001 is refused while scheduled
        // 1002 and shuttle 1006 still open the screen.
        session.setOrderNo(1010);
        session.setMessage("{\"orderNo\":1010}");
        assertNull("busy with another job", push(offer(1001)));
        assertNotNull("scheduled jobs pass while busy", push(offer(1002)));
        assertNotNull("shuttle jobs pass while busy", push(offer(1006)));

        session.onLogoutSuccess(app);
        shadowOf(app).getNextStartedActivity();
        assertNull("logged out", push(offer(1001)));
    }

    @Test
    public void passengerCancelResetsTheJobAndShowsTheNotice() throws Exception {
        SessionManager session = signIn();
        // Makes job 1001 the driver's running job at status 6; tapping the action button moves it
        // into the waiting state whose counter is checked at the end.
        server.job(1001).put("driverId", 7).put("orderStatus", 6);
        session.setOrderNo(1001);
        session.setMessage(offer(1001));
        session.setOrderStatus(6);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnAction).performClick();
        idleUntil("the waiting counter", () -> textOf(main.get(), R.id.btnAction).contains("Waiting"));
        main.pause();

        String job = session.getMessage();
        // A cancel for a different order still opens a screen but leaves the current job and its
        // message untouched.
        assertNotNull(push("{\"code\":4,\"data\":" + server.job(1002) + "}"));
        assertEquals("another order's cancel keeps the job", 1001, session.getOrderNo());
        assertEquals(job, session.getMessage());
        assertNotNull(push("{\"code\":4,\"data\":" + server.job(1006) + "}"));
        // A shuttle cancel starts only one screen, so nothing is queued after the one push
        // returned.
        assertNull("a shuttle cancel shows one notice", shadowOf(app).getNextStartedActivity());
        assertEquals(1001, session.getOrderNo());

        Intent notice = push("{\"code\":4,\"data\":" + server.job(1001) + "}");
        assertEquals(0, session.getOrderNo());
        // A cancel for the current order resets its number to 0 and its message to an empty
        // string.
        assertEquals("", session.getMessage());
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, notice).setup().get();
        assertTrue(textOf(screen, R.id.txtNotification).endsWith("Order No:1001"));
        assertEquals("OK", textOf(screen, R.id.ok_btn_id));
        screen.findViewById(R.id.ok_btn_id).performClick();
        assertTrue(screen.isFinishing());
        main.resume();
        session.setOrderNo(1010); // the next job: the cancelled one's counter no longer runs
        session.setMessage(offer(1010));
        session.setOrderStatus(2);
        main.pause().resume();
        // Lets over a second of wall-clock time pass, then runs the main looper, giving a leftover
        // waiting counter time to rewrite the label; the plain Start Job text shows none did.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Start Job", textOf(main.get(), R.id.btnAction));
    }

    @Test
    public void otherCodesLogOutRestartGpsOrAreBroadcast() throws Exception {
        SessionManager session = signIn();
        // Code 21 starts a notice and the login screen; push hands back the login intent and the
        // next call returns the notice, whose text the login intent carries as "msg".
        Intent login = push("{\"code\":21,\"data\":\"Pixel 8\"}");
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertTrue(notice.getStringExtra("NOTIFICATION_STRING").contains("another device Pixel 8"));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(notice.getStringExtra("NOTIFICATION_STRING"), login.getStringExtra("msg"));
        // The session is logged out but keeps the email.
        assertFalse(session.isLoggedIn());
        assertEquals("alex.morgan@example.com", session.getEmail());

        // Code 22 shows the app's own networking-lost text rather than the pushed one, then stops
        // and restarts the location service.
        notice = push("{\"code\":22,\"data\":\"GPS lost\"}");
        assertEquals(app.getString(R.string.msg_networking_lost), notice.getStringExtra("NOTIFICATION_STRING"));
        assertEquals(BackgroundLocationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BackgroundLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Code 7 opens no screen; it is rebroadcast under the package name with the code and order
        // number as int extras, read here from the last broadcast sent.
        push("{\"code\":7,\"data\":{\"orderNo\":1003}}");
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.priravex.driver", broadcast.getAction());
        assertEquals(7, broadcast.getIntExtra("code", 0));
        assertEquals(1003, broadcast.getIntExtra("orderNo", 0));
    }
}
