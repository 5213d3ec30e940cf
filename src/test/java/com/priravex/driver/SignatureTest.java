/*
 * Ends job 1003, taps the credit-card button on the fare screen and drives the signature screen:
 * choosing tips, clearing and redrawing a signature, and finishing. Finishing uploads the image
 * and opens the card screen with the amounts. Uploads go to a temporary folder named through the
 * cloudinary.dir system property, which is cleared after each test.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.net.URI;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignatureTest extends PaymentTestBase {
    @Rule public TemporaryFolder uploads = new TemporaryFolder();

    @After
    public void forgetUploads() {
        System.clearProperty("cloudinary.dir");
    }

    /**
     * Draws one stroke: a press at (20, 20), five moves of 30 px right and 10 px down each, 20 ms
     * apart, and a release at (170, 70) at 120 ms, enough for the pad to count as not empty.
     */
    private static void stroke(SignaturePad pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 5; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20 + 30 * i, 20 + 10 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 170, 70, 0));
    }

    @Test
    public void tipClearAndDoneUploadTheSignatureAndOpenTheCardScreen() throws Exception {
        System.setProperty("cloudinary.dir", uploads.getRoot().getPath());
        open(FareViewActivity.class, endTrip(1003)).findViewById(R.id.btnCreditCard).performClick();
        SignatureActivity sign = open(SignatureActivity.class, next(SignatureActivity.class));
        SegmentView tips = sign.findViewById(R.id.segment_view);
        assertEquals("$ 0", textOf(sign, R.id.text_tip_amount));
        String[] shown = {"$ 0.00", "$ 4.26", "$ 6.38", "$ 8.51"};
        // Tags 1, 2, 3 then 0, so each tap changes the choice; No Tip shows $ 0.00 once picked,
        // although the screen opens showing $ 0.
        for (int tag : new int[] {1, 2, 3, 0}) {
            tips.findViewWithTag(tag).performClick();
            assertEquals(shown[tag], textOf(sign, R.id.text_tip_amount));
        }
        tips.findViewWithTag(2).performClick();

        SignaturePad pad = sign.findViewById(R.id.signature_pad);
        // The clear and done buttons sit in the last child of the pad's parent, clear first.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) pad.getParent()).getChildAt(((ViewGroup) pad.getParent()).getChildCount() - 1);
        stroke(pad);
        assertFalse(pad.isEmpty());
        buttons.getChildAt(0).performClick();
        assertTrue(pad.isEmpty());
        stroke(pad);
        buttons.getChildAt(1).performClick();

        Intent card = next(EditCreditCardActivity.class);
        // Tag 2 sends 15 percent: 48.93 less the 6.38 tip leaves 42.55, and 15 percent of 42.55 is
        // 6.3825, shown as 6.38.
        assertEquals(48.93, card.getDoubleExtra("totalAmount", 0), 1e-9);
        assertEquals(6.38, card.getDoubleExtra("tipAmount", 0), 1e-9);
        assertEquals(15.0, server.job(1003).getDouble("tipPercentage"), 1e-9);
        assertEquals(48.93, server.job(1003).getDouble("totalAmount"), 1e-9);
        // The server stores the signature as a file URI under the temporary upload folder.
        File png = new File(URI.create(server.job(1003).getString("signature")));
        assertTrue(png.getPath().startsWith(uploads.getRoot().getPath()) && png.length() > 0);

        // A caller's tip percentage is not sent while the screen shows "No Tip".
        sign = open(SignatureActivity.class, new Intent(sign.getIntent()).putExtra("tipPercentage", 20.0));
        stroke(sign.findViewById(R.id.signature_pad));
        // Finishes by calling the method directly, passing null for the view.
        sign.doneSignature(null);
        next(EditCreditCardActivity.class);
        assertEquals(0.0, server.job(1003).getDouble("tipPercentage"), 1e-9);
    }
}
