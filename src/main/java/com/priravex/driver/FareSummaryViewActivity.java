/*
 * Shows the fare breakdown received from the launching intent, lets the driver rate the passenger
 * with a thumb up or down, and sends that rating with a passenger email to the server. onCreate
 * reads the extras through getIntentInfo, decides through loadEmail whether the driver must type
 * an email, and fills the amount labels. The submit button calls rateEmailPassenger, which sends a
 * PUT keyed by the order number. The app then returns to MainActivity whether the request succeeds
 * or fails. When the activity stops, it clears the ongoing-message flag, status flag and order
 * number kept in SessionManager.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.priravex.driver.util.MyLog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import org.json.JSONObject;

public class FareSummaryViewActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "FareSummaryViewActivity";

    /**
     * Filled once by getIntentInfo from the launching intent. A missing int or double extra reads
     * as 0, and a missing boolean as false.
     */
    int mOrderNo;
    double mBaseAmount;
    double mTipAmount;
    double mTipPercentage;
    double mPromotionAmount;
    double mTollAmount;
    double mTotalAmount;
    Boolean mIsDispatch;
    Boolean mIsFlatRate;
    Boolean mIsPrepaid;
    String mPassengerEmail;
    String mPassengerUUID;
    int  mPassengerId;
    double mDriverCashBucket;
    /**
     * Stays null until a thumb is tapped. Each tap overwrites it, so submit sends whichever thumb
     * was tapped last.
     */
    Boolean mDriverRatePassenger;

    Button mBtnSubmit;
    SessionManager sessionManager;
    EditText mEmail;
    TextView mLabelEmail;
    /**
     * Set only when the passenger's stored email is long enough to hide the input field.
     */
    String mEmailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fare_summary);

        // Must follow setContentView, because it looks up the title view inside this layout.
        setCustomActionBar();


        TextView baseAmount = (TextView)findViewById(R.id.txt_base_amount);
        TextView tipAmount = (TextView)findViewById(R.id.txt_tip_amount);
        TextView promotionAmount = (TextView)findViewById(R.id.txt_promotion_amount);
        TextView tollAmount = (TextView)findViewById(R.id.txt_toll_amount);
        TextView totalAmount = (TextView)findViewById(R.id.txt_total_amount);
        mLabelEmail = (TextView)findViewById(R.id.label_email);
        mEmail = (EditText)findViewById(R.id.txt_email);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(this);

        Intent callerIntent = getIntent();
        // Must run before loadEmail, which reads mPassengerEmail, and before the amount labels
        // below are formatted.
        getIntentInfo(callerIntent);
        loadEmail();


        final ImageView btnRatePassengerThumbUp = (ImageView)findViewById(R.id.driver_thumb_up);
        final ImageView btnRatePassengerThumbDown = (ImageView)findViewById(R.id.driver_thumb_down);
        String partner = "priravex";
        // With partner fixed to "priravex", both thumbs stay visible.
        if (partner.equals("sanryde")) {
            btnRatePassengerThumbUp.setVisibility(View.INVISIBLE);
            btnRatePassengerThumbDown.setVisibility(View.INVISIBLE);
        }
        btnRatePassengerThumbUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Each thumb sets both images, so only the chosen thumb is highlighted.
               mDriverRatePassenger = true;
               btnRatePassengerThumbUp.setImageResource(R.drawable.thumb_up_green);
               btnRatePassengerThumbDown.setImageResource(R.drawable.thumb_down);

            }
        });

        btnRatePassengerThumbDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDriverRatePassenger = false;
                btnRatePassengerThumbUp.setImageResource(R.drawable.thumb_up);
                btnRatePassengerThumbDown.setImageResource(R.drawable.thumb_down_red);

            }
        });


        // Created in onCreate so that rateEmailPassenger and onStop both find it set.
        sessionManager = new SessionManager(getApplicationContext());

        // Each amount gets two decimals in the device locale after the currency string, so 12.5 is
        // shown as 12.50.
        baseAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mBaseAmount));
        tipAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTipAmount));
        promotionAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mPromotionAmount));
        tollAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTollAmount));
        totalAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTotalAmount));
    }

     /**
      * Copies the fare and passenger extras into fields. The toll and total are shown as given;
      * nothing is recomputed here.
      */
     private void getIntentInfo(Intent callerIntent) {
        mOrderNo = callerIntent.getIntExtra("orderNo", 0);
        mPassengerId = callerIntent.getIntExtra("passengerId", 0);
        mBaseAmount = callerIntent.getDoubleExtra("baseAmount", 0);
        mTipAmount = callerIntent.getDoubleExtra("tipAmount", 0);
        mTipPercentage = callerIntent.getDoubleExtra("tipPercentage", 0);
        mPromotionAmount = callerIntent.getDoubleExtra("promotionAmount", 0);
        mTollAmount = callerIntent.getDoubleExtra("tollAmount", 0);
        mTotalAmount = callerIntent.getDoubleExtra("totalAmount", 0);
        mIsDispatch = callerIntent.getBooleanExtra("isDispatch", false);
        mIsPrepaid = callerIntent.getBooleanExtra("isPrepaid", false);
        mIsFlatRate = callerIntent.getBooleanExtra("isFlatRate", false);
        mPassengerEmail = callerIntent.getStringExtra("passengerEmail");
        mPassengerUUID = callerIntent.getStringExtra("passengerUUID");
        mDriverCashBucket = callerIntent.getDoubleExtra("driverCashBucket", 0);
    }

    @Override
    public void onClick(View v) {
        MyLog.d("click:", "111");

        if (v.getId() == R.id.btn_submit) {
            MyLog.d("click:", "2222");
            rateEmailPassenger();
        }
    }

    /**
     * Back is swallowed, so the driver leaves this screen only by submitting.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }


    /**
     * Called from onCreate on the UI thread, so the runnable runs at once. A stored email shorter
     * than 2 characters, such as an empty one, shows the label and input field. Any longer email
     * is kept and the input is hidden.
     */
    private void loadEmail() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyLog.d("passengerEmail is:", mPassengerEmail);
                if(mPassengerEmail.length() < 2) {
                    mLabelEmail.setVisibility(View.VISIBLE);
                    mEmail.setVisibility(View.VISIBLE);

                } else {
                    mEmailText = mPassengerEmail;
                    mLabelEmail.setVisibility(View.GONE);
                    mEmail.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds the request from the current rating and session, picks an email, and sends it. Both
     * outcomes lead to the same screen.
     */
    private void rateEmailPassenger(){
        MyLog.d("rateEmailPassenger:", "(" + mPassengerEmail + ")");
        String emailInputnew = mEmail.getText().toString();
        MyLog.d("rateEmailPassenger:", emailInputnew);

        RequestParams requestParams = new RequestParams();
        requestParams.put("driverRatePassenger", mDriverRatePassenger);
        requestParams.put("session", sessionManager.getSession());
        if(mPassengerEmail.length() > 3)  {requestParams.put("passengerEmail", mPassengerEmail);}
        else if(emailInputnew.length() > 3)   {requestParams.put("passengerEmail", emailInputnew);}

        String  url = "api/driverRateEmailPassenger/" + mOrderNo;
        MyLog.d("rateEmailPassenger:", url);

        PriravexRestClient.put(url, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.d("rateEmailPassenger:", "onSuccess");

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // If MainActivity is already in the task, CLEAR_TOP closes the activities above
                // it, including this one, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                if (throwable!=null)  throwable.printStackTrace();
                MyLog.d("rateEmailPassenger:", "onFailure");

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            // A body that is not a JSON object, such as a plain-text or HTML page, goes the same way.
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The cast selects the JSONObject overload, so this call does not recurse into
                // itself.
                onSuccess(statusCode, headers, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The cast selects the other onFailure overload, so the error reaches the same
                // MainActivity step.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                super.onPostProcessResponse(instance, response);
            }

        });
    }

    private void setCustomActionBar() {
        TextView actionbarTitle = (TextView)findViewById(R.id.actionbarTitle);
        actionbarTitle.setText(R.string.title_activity_fare_summary);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs whenever the screen is covered or closed, including by the MainActivity that submit
        // starts. The session's order state is then reset to none.
        sessionManager.setHasOngoingMessage(false);
        sessionManager.setStatusFlag(0);
        sessionManager.setOrderNo(0);
    }

}
