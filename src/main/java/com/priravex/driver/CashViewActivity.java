/*
 * Shows a cash fare breakdown passed in by the starting Intent. When the driver confirms that cash
 * was received, it posts the order's payment type and moves on to the fare summary. onCreate loads
 * every extra into fields through getIntentInfo before it formats the amounts. Those same fields
 * are copied back out on both exits: forward to FareSummaryViewActivity after a successful post,
 * or back to FareViewActivity. Nothing is recalculated here; the total shown is the one that was
 * received.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priravex.driver.util.MyTool;

import java.util.HashMap;
import java.util.Map;

public class CashViewActivity extends Activity implements View.OnClickListener {

    Button mBtnCash;
    double mTipPercentage;

    int mOrderNo;
    double mBaseAmount;
    double mTipAmount;
    double mPromotionAmount;
    double mTollAmount;
    /**
     * Starts at zero and is replaced in getIntentInfo, where a missing totalAmount extra also
     * yields 0.00.
     */
    double mTotalAmount = 0.00;
    Boolean mIsDispatch;
    Boolean mIsPrepaid;
    Boolean mIsFlatRate;
    int mPassengerId;
    String mPassengerUUID;
    String mPassengerEmail;
    double mDriverCashBucket;
    Boolean mHasCreditCard;

    /**
     * Created in onCreate; getParams reads the session token from it when the payment request is
     * built.
     */
    SessionManager sessionManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashview);
        setCustomActionBar();

        TextView txt_base_amount = (TextView)findViewById(R.id.txt_base_amount);
        TextView txt_tip_amount = (TextView)findViewById(R.id.txt_tip_amount);
        TextView txt_promotion_amount = (TextView)findViewById(R.id.txt_promotion_amount);
        TextView txt_toll_amount = (TextView)findViewById(R.id.txt_toll_amount);
        TextView txt_total_amount = (TextView)findViewById(R.id.txt_total_amount);

        ((Button) findViewById(R.id.btnCash)).setOnClickListener(this);

        // Must run before the setText calls below, because they format the fields it fills;
        // missing extras display as 0.00.
        getIntentInfo(getIntent());
        sessionManager = new SessionManager(getApplicationContext());

        // Each amount gets two decimals after the currency symbol, e.g. 12.5 becomes "12.50";
        // String.format uses the device's default locale, so the decimal separator can differ.
        txt_base_amount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mBaseAmount));
        txt_tip_amount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTipAmount));
        txt_promotion_amount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mPromotionAmount));
        txt_toll_amount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTollAmount));
        txt_total_amount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTotalAmount));
    }


    @Override
    public void onClick(View v) {
        // Only the cash button is routed here; the action bar button has its own listener.
        if(v.getId()==R.id.btnCash){
            cashPaymentReceived();
        }
    }

    /**
     * Copies every fare extra into fields: absent numbers default to 0, absent flags to false and
     * absent strings to null. The outgoing intents reuse the same keys, so renaming a key here
     * means renaming it there too.
     */
    private void getIntentInfo(Intent intent){
        mOrderNo = intent.getIntExtra("orderNo", 0);
        mPassengerId = intent.getIntExtra("passengerId", 0);

        mBaseAmount = intent.getDoubleExtra("baseAmount", 0);
        mTipAmount = intent.getDoubleExtra("tipAmount", 0);
        mTipPercentage = intent.getDoubleExtra("tipPercentage", 0);
        mPromotionAmount = intent.getDoubleExtra("promotionAmount", 0);
        mTollAmount = intent.getDoubleExtra("tollAmount", 0);

        mTotalAmount = intent.getDoubleExtra("totalAmount", 0.00);


        mIsDispatch = intent.getBooleanExtra("isDispatch", false);
        mIsPrepaid = intent.getBooleanExtra("isPrepaid", false);
        mIsFlatRate = intent.getBooleanExtra("isFlatRate", false);
        mHasCreditCard = intent.getBooleanExtra("hasCreditCard", false);
        mPassengerEmail = intent.getStringExtra("passengerEmail");
        mPassengerUUID = intent.getStringExtra("passengerUUID");

        mDriverCashBucket = intent.getDoubleExtra("driverCashBucket", 0);
    }


    /**
     * Posts Cash as the payment type for this order through the shared Volley queue. The response
     * body is not inspected: any success response moves on to the summary. Any error leaves the
     * driver on this screen with a toast, so the button can be pressed again.
     */
    private void cashPaymentReceived(){
        RequestQueue queue = MyTool.getRequestQueue(this);
        String url = MyTool.getApiBase() + "/api/jobPaymentType/"+mOrderNo;
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Intent intent = new Intent(getApplicationContext(), FareSummaryViewActivity.class);
                intent.putExtra("orderNo", mOrderNo);
                intent.putExtra("baseAmount", mBaseAmount);
                intent.putExtra("tipAmount", mTipAmount);
                intent.putExtra("tipPercentage", mTipPercentage);
                intent.putExtra("promotionAmount", mPromotionAmount);
                intent.putExtra("tollAmount", mTollAmount);
                intent.putExtra("totalAmount", mTotalAmount);
                intent.putExtra("isDispatch", mIsDispatch);
                intent.putExtra("isPrepaid", mIsPrepaid);
                intent.putExtra("isFlatRate", mIsFlatRate);
                intent.putExtra("passengerId", mPassengerId);
                intent.putExtra("passengerUUID", mPassengerUUID);
                intent.putExtra("passengerEmail", mPassengerEmail);
                intent.putExtra("driverCashBucket", mDriverCashBucket);

                // finish() takes this screen off the back stack, so Back from the summary does not
                // return to the cash confirmation.
                finish();
                startActivity(intent);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError err) {
                Toast.makeText(getApplicationContext(), "Payment fail, please try again", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", Integer.toString(mPassengerId));
                params.put("session", sessionManager.getSession());
                params.put("paymentType", "Cash");
                params.put("tollAmount", Double.toString(mTollAmount));
                params.put("tipPercentage", Double.toString(mTipPercentage));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns an empty map, so no headers are added beyond Volley's defaults.
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        queue.add(request);
    }


    /**
     * Sets up the shared action bar with a title and a visible back button carrying a 60 by 60
     * pixel icon. The button's listener reopens the fare screen with this screen's data.
     */
    private void setCustomActionBar(){
        TextView actionbar_title = (TextView) findViewById(R.id.actionbarTitle);
        actionbar_title.setText(R.string.title_activity_cashview);
        Button actionbar_leftBtn = (Button) findViewById(R.id.actionbar_left_button);
        actionbar_leftBtn.setVisibility(View.VISIBLE);
        actionbar_leftBtn.setText(R.string.button_back);
        Drawable backImg = getApplicationContext().getResources().getDrawable(R.drawable.back);
        backImg.setBounds(0,0,60,60);
        actionbar_leftBtn.setCompoundDrawables(backImg,null,null,null);
        actionbar_leftBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Goes back by starting FareViewActivity explicitly instead of only finishing. The
                // total is sent net of toll, e.g. a 25.50 total with a 3.00 toll sends 22.50.
                Intent intent = new Intent(getApplicationContext(), FareViewActivity.class);
                intent.putExtra("orderNo", mOrderNo);
                intent.putExtra("baseAmount", mBaseAmount);
                intent.putExtra("tipAmount", mTipAmount);
                intent.putExtra("tipPercentage",mTipPercentage);
                intent.putExtra("promotionAmount", mPromotionAmount);
                intent.putExtra("tollAmount", mTollAmount);
                // The fare screen adds the toll to this base itself.
                intent.putExtra("totalAmount", mTotalAmount - mTollAmount);

                intent.putExtra("isDispatch", mIsDispatch);
                intent.putExtra("isPrepaid", mIsPrepaid);
                intent.putExtra("isFlatRate", mIsFlatRate);
                intent.putExtra("hasCreditCard", mHasCreditCard);
                intent.putExtra("passengerId", mPassengerId);
                intent.putExtra("passengerUUID", mPassengerUUID);
                intent.putExtra("passengerEmail", mPassengerEmail);
                intent.putExtra("driverCashBucket", mDriverCashBucket);
                finish();
                startActivity(intent);
            }
        });
    }
}
