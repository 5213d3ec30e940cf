/*
 * Tests the fare screen's toll field and the cash payment path for job 1001, whose base fare shows
 * as $56.20. The first test applies tolls with the Done action and passes the total to
 * CashViewActivity and back. It then records a cash payment with its toll and total on the server.
 * The second test applies tolls with the Enter key and checks how the driverCashBucket extra
 * decides whether the cash button is shown.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Locale;

import org.junit.Test;

public class FareCashTest extends PaymentTestBase {

    @Test
    public void tollUpdatesTheTotalAndCashIsRecorded() throws Exception {
        FareViewActivity fare = open(FareViewActivity.class, endTrip(1001));
        assertEquals("$56.20", textOf(fare, R.id.txt_base_amount));
        assertEquals("$56.20", textOf(fare, R.id.txt_total_amount));
        EditText toll = fare.findViewById(R.id.txt_toll_amount);
        toll.setText("5");
        // Done parses the toll and adds it to the base: 56.20 + 5 gives $61.20.
        toll.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("$61.20", textOf(fare, R.id.txt_total_amount));
        // A toll that does not parse drops the total back to the base, $56.20; "3.5" then gives
        // 56.20 + 3.5 = $59.70.
        toll.setText("abc");
        toll.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("$56.20", textOf(fare, R.id.txt_total_amount));
        toll.setText("3.5");
        toll.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("$59.70", textOf(fare, R.id.txt_total_amount));

        fare.findViewById(R.id.btnCash).performClick();
        CashViewActivity cash = open(CashViewActivity.class, next(CashViewActivity.class));
        assertEquals("$59.70", textOf(cash, R.id.txt_total_amount));
        cash.findViewById(R.id.actionbar_left_button).performClick(); // Back keeps one toll
        Locale.setDefault(Locale.GERMANY); // with a decimal comma, Done on the kept toll keeps it
        // Back from the cash screen starts the fare screen again, and the test opens it from that
        // intent.
        fare = open(FareViewActivity.class, next(FareViewActivity.class));
        ((EditText) fare.findViewById(R.id.txt_toll_amount)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Locale.setDefault(Locale.US);
        // The total is formatted with the locale in force when Done ran, so it reads "$59,70" even
        // after the default is set back to US. The cash screen below still shows the $3.50 toll
        // and $59.70 total.
        assertEquals("$59,70", textOf(fare, R.id.txt_total_amount));
        fare.findViewById(R.id.btnCash).performClick();
        cash = open(CashViewActivity.class, next(CashViewActivity.class));
        assertEquals("$3.50", textOf(cash, R.id.txt_toll_amount));
        assertEquals("$59.70", textOf(cash, R.id.txt_total_amount));
        cash.findViewById(R.id.btnCash).performClick();
        // Paying cash sends the payment type, toll and total to the server and opens the summary
        // with the same total.
        assertEquals(59.70, next(FareSummaryViewActivity.class).getDoubleExtra("totalAmount", 0), 1e-9);
        assertEquals("Cash", server.job(1001).getString("paymentType"));
        assertEquals(3.5, server.job(1001).getDouble("tollAmount"), 1e-9);
        assertEquals(59.70, server.job(1001).getDouble("totalAmount"), 1e-9);
    }

    @Test
    public void enterKeyAppliesTheTollAndCashNeedsABucketOfAtLeastMinusTen() throws Exception {
        Intent start = endTrip(1001);
        FareViewActivity fare = open(FareViewActivity.class, start);
        EditText toll = fare.findViewById(R.id.txt_toll_amount);
        toll.setText("4");
        // dispatchKeyEvent returns true, so the toll field handles Enter itself.
        assertTrue(toll.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals("$60.20", textOf(fare, R.id.txt_total_amount));
        toll.setText("");
        assertTrue(toll.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals("$60.20", textOf(fare, R.id.txt_total_amount)); // Enter keeps the toll, Done would reset it
        // A lone "." does not parse, so Enter resets the total to the base $56.20.
        toll.setText(".");
        assertTrue(toll.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals("$56.20", textOf(fare, R.id.txt_total_amount));

        // The cash button is shown at a bucket of exactly -10.0 and hidden at -10.01, so minus ten
        // itself still counts as enough.
        assertEquals(View.VISIBLE, open(FareViewActivity.class, new Intent(start).putExtra("driverCashBucket", -10.0))
                .findViewById(R.id.btnCash).getVisibility());
        assertEquals(View.INVISIBLE, open(FareViewActivity.class, new Intent(start).putExtra("driverCashBucket", -10.01))
                .findViewById(R.id.btnCash).getVisibility());
    }
}
