/*
 * Tests card entry on EditCreditCardActivity, which is reached by ending trip 1005 and tapping the
 * credit-card button on its fare screen. The first test replaces Stripe.createToken with
 * PayingStripe, which answers at once with the string held in its static token field. This lets
 * the test step through a rejected number, a rejected expiry, a server decline and a successful
 * charge. The second test checks the expiry field's formatting and the card.io scan result. It
 * also checks that, with the real Stripe class and no shadow, a payment answered as unpaid leaves
 * the driver on the screen.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CreditCard;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

public class EnterCardTest extends PaymentTestBase {

    /**
     * Robolectric shadow for Stripe; because the config also instruments the Stripe package,
     * createToken calls run this body instead of the library's own.
     */
    @Implements(Stripe.class)
    public static class PayingStripe {
        /**
         * Static so the test can change the token between taps without holding a reference to the
         * shadow instance Robolectric creates.
         */
        static String token;

        @Implementation
        protected void createToken(Card card, TokenCallback callback) {
            // Calls back synchronously, so a successful tokenization completes within
            // performClick.
            callback.onSuccess(new Token(token));
        }
    }

    /** The card screen as the app opens it for job 1005, whose passenger has no stored card. */
    private EditCreditCardActivity cardScreen() throws Exception {
        // The fare screen for job 1005 must be open, because its credit-card button is what starts
        // the card screen.
        open(FareViewActivity.class, endTrip(1005)).findViewById(R.id.btnCreditCard).performClick();
        return open(EditCreditCardActivity.class, next(EditCreditCardActivity.class));
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    @Config(shadows = PayingStripe.class, instrumentedPackages = "com.stripe.android")
    public void aValidCardIsTokenizedAndCharged() throws Exception {
        EditCreditCardActivity card = cardScreen();
        type(card, R.id.etxt_card_holder, "Sam Ortiz");
        // This number fails the card number check, so the error lands on the number field and no
        // token is requested.
        type(card, R.id.etxt_card_number, "4242424242424241");
        type(card, R.id.etxt_card_expires, "12/30");
        type(card, R.id.etxt_card_cvv, "123");
        card.findViewById(R.id.btn_credit_card).performClick();
        assertEquals(card.getString(R.string.msg_invalid_number),
                ((EditText) card.findViewById(R.id.etxt_card_number)).getError().toString());

        type(card, R.id.etxt_card_number, "4242424242424242");
        // Once the number passes, "/5" has no month, so the expiry check fails next.
        type(card, R.id.etxt_card_expires, "/5");
        card.findViewById(R.id.btn_credit_card).performClick();
        assertEquals(card.getString(R.string.msg_invalid_expires),
                ((EditText) card.findViewById(R.id.etxt_card_expires)).getError().toString());

        type(card, R.id.etxt_card_expires, "12/30");
        PayingStripe.token = " "; // the server declines a blank token with code -4
        card.findViewById(R.id.btn_credit_card).performClick();
        // The server's decline arrives asynchronously, so the test idles until a toast is shown.
        idleUntil("the decline", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Error Message: Missing card token"));
        // A decline re-enables Pay, so the driver can try again.
        assertTrue("Pay can be tapped again", card.findViewById(R.id.btn_credit_card).isEnabled());
        PayingStripe.token = "tok_test";
        card.findViewById(R.id.btn_credit_card).performClick();
        // With a token the server accepts, the summary screen gets the job's total, and the server
        // stores the token and marks the job paid.
        assertEquals(45.0, next(FareSummaryViewActivity.class).getDoubleExtra("totalAmount", 0), 1e-9);
        assertEquals("tok_test", server.job(1005).getString("cardToken"));
        assertEquals(true, server.job(1005).getBoolean("paid"));
    }

    @Test
    public void expiryGetsItsSlashAScanFillsTheCardAndAnUnpaidAnswerKeepsTheDriverHere() throws Exception {
        EditCreditCardActivity card = cardScreen();
        EditText expires = card.findViewById(R.id.etxt_card_expires);
        // Letters are filtered out of the expiry field, and a slash is added after two digits.
        expires.getText().append("ab");
        assertEquals("", expires.getText().toString());
        expires.getText().append("1");
        expires.getText().append("2");
        assertEquals("12/", expires.getText().toString());
        expires.getText().append("5");
        // Deleting the digit after the slash also drops the slash, leaving only the month.
        expires.getText().delete(3, 4);
        assertEquals("12", expires.getText().toString());

        // scanCreditCard starts the scanner for a result, and the test answers with a CreditCard
        // under card.io's scan result key.
        card.scanCreditCard(null);
        Intent scan = shadowOf(card).getNextStartedActivityForResult().intent;
        shadowOf(card).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra("io.card.payment.scanResult", new CreditCard("4000056655665556", 7, 2031, "321", null, null)));
        assertEquals("4000056655665556", ((TextView) card.findViewById(R.id.etxt_card_number)).getText().toString());
        // Expiry month 7 and year 2031 are written as a zero-padded month and a two-digit year,
        // "07/31".
        assertEquals("07/31", expires.getText().toString());
        assertEquals("321", ((TextView) card.findViewById(R.id.etxt_card_cvv)).getText().toString());

        type(card, R.id.etxt_card_holder, "Sam Ortiz");
        card.findViewById(R.id.btn_credit_card).performClick();
        // Without PayingStripe the payment ends with this toast, the screen stays open and no
        // token is stored on the job.
        assertEquals("Card payments are not available: the payment service is a stand-in that answers unpaid",
                ShadowToast.getTextOfLatestToast());
        assertFalse(card.isFinishing());
        assertEquals(false, server.job(1005).has("cardToken"));
    }
}
