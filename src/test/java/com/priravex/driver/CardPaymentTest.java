/*
 * Drives FareViewActivity's credit-card button against the ride server. One test shows that a
 * failed charge on the error-page server leaves the button usable, and that a retry on the seed
 * server charges the stored card. The other test shows which screen opens when no charge can be
 * tried and when the charge is refused.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CardPaymentTest extends PaymentTestBase {

    private void payByCard(Intent fare) {
        open(FareViewActivity.class, fare).findViewById(R.id.btnCreditCard).performClick();
    }

    @Test
    public void theStoredCardIsChargedAndTheSummaryOpens() throws Exception {
        Intent fare = endTrip(1001);
        serveErrorPages(true);
        FareViewActivity screen = open(FareViewActivity.class, fare);
        screen.findViewById(R.id.btnCreditCard).performClick();
        // The button turning enabled again marks that the failed request has finished.
        idleUntil("the failed charge", () -> screen.findViewById(R.id.btnCreditCard).isEnabled());
        assertEquals("Payment fail, please try again", ShadowToast.getTextOfLatestToast());
        serveErrorPages(false);
        screen.findViewById(R.id.btnCreditCard).performClick();
        // The retry runs against the seed server, so the charge goes through and the summary opens
        // with the fare total.
        assertEquals(56.20, next(FareSummaryViewActivity.class).getDoubleExtra("totalAmount", 0), 1e-9);
        assertTrue(server.job(1001).getBoolean("paid"));
        assertEquals("Credit Card", server.job(1001).getString("paymentType"));
    }

    @Test
    public void withoutAStoredCardTheCardOrSignatureScreenOpens() throws Exception {
        Intent start = endTrip(1005);
        payByCard(new Intent(start).putExtra("passengerId", 0));
        assertEquals(45.0, next(EditCreditCardActivity.class).getDoubleExtra("totalAmount", 0), 1e-9);
        payByCard(new Intent(start).putExtra("isDispatch", true));
        assertEquals(1005, next(SignatureActivity.class).getIntExtra("orderNo", 0));
        // Has to run before the third click, whose refused charge shows a toast.
        assertNull(ShadowToast.getTextOfLatestToast()); // no charge was tried

        // The unchanged fare keeps passenger 502, who has no card on file; the refused charge
        // opens the card screen for that passenger and leaves the job unpaid.
        payByCard(start);
        assertEquals(502, next(EditCreditCardActivity.class).getIntExtra("passengerId", 0));
        assertEquals("Credit Card Charge FAIL! Please ask passenger for credit card and try again. Error message: "
                + "No credit card on file for this passenger", ShadowToast.getTextOfLatestToast());
        assertFalse(server.job(1005).optBoolean("paid"));
    }
}
