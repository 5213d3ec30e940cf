/*
 * Shows a trip's fare, lets the driver add a toll, and starts the cash or card payment flow.
 * getIntentInfo loads the fare and passenger extras. Entering a toll, by Enter in onKey or Done in
 * DoneOnEditorActionListener, updates mTollAmount and redraws the total as the intent's total plus
 * the toll. Cash forwards every value to CashViewActivity. Card opens a card or signature screen
 * when there is no registered card to charge; otherwise it posts a charge request. The result
 * leads to EditCreditCardActivity on a declined charge, or to FareSummaryViewActivity.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.util.MyLog;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONObject;

public class FareViewActivity extends Activity implements View.OnClickListener, View.OnKeyListener {

    int mOrderNo;
    double mBaseAmount;
    double mTipAmount;
    double mTipPercentage;
    double mPromotionAmount;
    /**
     * mTollAmount is overwritten from the intent; the toll field handlers change it, and every
     * payment path reads it. mTotalAmount is set only when a payment intent is built.
     */
    double mTollAmount = 0, mTotalAmount;
    /**
     * The intent's totalAmount, never changed afterwards. Every total is this value plus the
     * current toll, so re-entering a toll replaces it rather than adding to it. With 20.00 here,
     * entering 2 and then 3 gives 23.00, not 25.00.
     */
    double mOriginTotalAmount;
    Boolean mIsDispatch;
    Boolean mIsFlatRate;
    Boolean mIsPrepaid;
    Boolean mHasCreditCard;
    String mPassengerEmail;
    String mPassengerUUID;
    int  mPassengerId;
    double mDriverCashBucket;

    Button mBtnCash;
    Button mBtnCreditCard;
    EditText mToll;
    TextView mTotal;
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fareview);

        setCustomActionBar();


        TextView baseAmount = (TextView)findViewById(R.id.txt_base_amount);
        TextView tipAmount = (TextView)findViewById(R.id.txt_tip_amount);
        TextView promotionAmount = (TextView)findViewById(R.id.txt_promotion_amount);
        mTotal = (TextView)findViewById(R.id.txt_total_amount);
        mBtnCash = (Button) findViewById(R.id.btnCash);
        mBtnCreditCard = (Button)findViewById(R.id.btnCreditCard);
        mToll = (EditText)findViewById(R.id.txt_toll_amount);
        // Handles the keyboard's Done action. Enter keys go through onKey, set a few lines below.
        mToll.setOnEditorActionListener(new DoneOnEditorActionListener());

        Intent callerIntent = getIntent();
        // Must run before loadFares, which reads mDriverCashBucket, and before the amounts and
        // toll below are displayed.
        getIntentInfo(callerIntent);
        mToll.setOnKeyListener(this);
        loadFares();

        String partner = "priravex";
        // With partner fixed to "priravex", both the cash and card buttons are active.
        if(!partner.equals("kalybr") && !partner.equals("rbp")  && !partner.equals("tride") && !partner.equals("sanryde") && !partner.equals("steady")) {
            mBtnCash.setOnClickListener(this);
        } else {
            mBtnCash.setVisibility(View.INVISIBLE);
        }
        if (partner.equals("tfs")) {
            mBtnCreditCard.setVisibility(View.INVISIBLE);
        } else {
            mBtnCreditCard.setOnClickListener(this);
        }

        // Needed for the session and partner values sent with the charge request.
        sessionManager = new SessionManager(getApplicationContext());

        baseAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mBaseAmount));
        tipAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTipAmount));
        promotionAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mPromotionAmount));
        // The displayed total includes any toll read from the intent, as the payment paths do.
        mTotal.setText(getString(R.string.currency_symbol) + String.format("%.2f", mOriginTotalAmount + mTollAmount));
        // A zero toll leaves the field empty rather than showing 0.00. The toll is written with a
        // "." whatever the device's locale, so that parseDouble reads it back.
        if (mTollAmount == 0)
            mToll.setText("");
        else
            mToll.setText(String.format(Locale.US, "%.2f", mTollAmount));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCash) {
            cashPayment();
        } else if (v.getId() == R.id.btnCreditCard) {
            // Disabled so a second tap cannot send a second charge while one is pending. It is
            // re-enabled on the local path, on any answer and on request failure.
            mBtnCreditCard.setEnabled(false);
            creditcardPayment();
        }
    }

    /**
     * Back is swallowed, so the driver leaves only through one of the payment buttons.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Same toll parse on Enter, with one difference: blank input leaves the toll unchanged.
        // True is returned for every Enter event, both key down and key up.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            String tollInput = mToll.getText().toString().trim();
            if (tollInput.length()>0) {
                try {
                    // Double.parseDouble accepts only "." as the decimal mark, so a typed "3,50"
                    // throws. The toll is then reset to 0 and the original total is shown.
                    mTollAmount = Double.parseDouble(tollInput);
                    Double dbTotalAmount = mOriginTotalAmount + mTollAmount;
                    mTotal.setText(getString(R.string.currency_symbol) + String.format("%.2f", dbTotalAmount));
                }catch (NumberFormatException e) {
                    mTollAmount = 0;
                    mTotal.setText(getString(R.string.currency_symbol) + String.format("%.2f", mOriginTotalAmount));
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the summary screen, the intent's totalAmount is stored as mOriginTotalAmount, because
     * the toll is added here. The hasCreditCard and tollAmount extras are read as well.
     */
    private void getIntentInfo(Intent callerIntent) {
        mOrderNo = callerIntent.getIntExtra("orderNo", 0);
        mPassengerId = callerIntent.getIntExtra("passengerId", 0);
        mBaseAmount = callerIntent.getDoubleExtra("baseAmount", 0);
        mTipAmount = callerIntent.getDoubleExtra("tipAmount", 0);
        mTipPercentage = callerIntent.getDoubleExtra("tipPercentage", 0);
        mPromotionAmount = callerIntent.getDoubleExtra("promotionAmount", 0);
        mOriginTotalAmount = callerIntent.getDoubleExtra("totalAmount", 0);
        mIsDispatch = callerIntent.getBooleanExtra("isDispatch", false);
        mIsPrepaid = callerIntent.getBooleanExtra("isPrepaid", false);
        mIsFlatRate = callerIntent.getBooleanExtra("isFlatRate", false);
        mHasCreditCard = callerIntent.getBooleanExtra("hasCreditCard", false);
        mPassengerEmail = callerIntent.getStringExtra("passengerEmail");
        mPassengerUUID = callerIntent.getStringExtra("passengerUUID");
        mDriverCashBucket = callerIntent.getDoubleExtra("driverCashBucket", 0);
        mTollAmount = callerIntent.getDoubleExtra("tollAmount", 0);
    }

    /**
     * With partner fixed to "priravex", only the cash-bucket check decides. The cash button shows
     * for a bucket of -10 or more, so -10 shows it and -10.5 hides it.
     */
    private void loadFares() {
        String partner = "priravex";
        if(partner.equals("kalybr") || partner.equals("armada") || partner.equals("rbp")  || partner.equals("tride")) {
            mBtnCash.setVisibility(View.INVISIBLE);

        }
        else {
            if (mDriverCashBucket >= -10) {
                mBtnCash.setVisibility(View.VISIBLE);

            } else {
                mBtnCash.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hands every fare value to the cash screen with the toll folded into the total. An original
     * total of 25.00 with a 3.50 toll sends 28.50.
     */
    private void cashPayment() {

        Intent intent = new Intent(getApplicationContext(), CashViewActivity.class);
        intent.putExtra("orderNo", mOrderNo);
        intent.putExtra("baseAmount", mBaseAmount);
        intent.putExtra("tipAmount", mTipAmount);
        intent.putExtra("tipPercentage", mTipPercentage);
        intent.putExtra("promotionAmount", mPromotionAmount);
        intent.putExtra("tollAmount", mTollAmount);
        mTotalAmount = mOriginTotalAmount + mTollAmount;
        intent.putExtra("totalAmount", mTotalAmount);
        intent.putExtra("isDispatch", mIsDispatch);
        intent.putExtra("isPrepaid", mIsPrepaid);
        intent.putExtra("isFlatRate", mIsFlatRate);
        intent.putExtra("hasCreditCard", mHasCreditCard);
        intent.putExtra("passengerId", mPassengerId);
        intent.putExtra("passengerUUID", mPassengerUUID);
        intent.putExtra("passengerEmail", mPassengerEmail);
        intent.putExtra("driverCashBucket", mDriverCashBucket);

        // This screen is finished, so the back stack moves on to the cash screen.
        finish();
        startActivity(intent);
    }

    /**
     * Chooses between collecting payment details locally and charging a registered card on the
     * server.
     */
    private void creditcardPayment() {
        MyLog.d("creditcardPayment", Integer.toString(mPassengerId));

        // no registered passenger card to charge: collect card or signature instead
        if ((mIsDispatch == true || mPassengerId == 0) && mHasCreditCard == false) {
            MyLog.d("creditcardPayment", "333");
            // This path starts the next screen without finishing this one, so the button must be
            // usable again if the driver comes back.
            mBtnCreditCard.setEnabled(true);

            Intent intent = new Intent(getApplicationContext(), EditCreditCardActivity.class);
            // A dispatch order with no card goes to signature capture. A passenger id of 0 with no
            // card goes to card entry.
            if (mIsDispatch == true) {
                intent = new Intent(getApplicationContext(), SignatureActivity.class);
            }
            intent.putExtra("orderNo", mOrderNo);
            intent.putExtra("baseAmount", mBaseAmount);
            intent.putExtra("tipAmount", mTipAmount);
            intent.putExtra("tipPercentage", mTipPercentage);
            intent.putExtra("promotionAmount", mPromotionAmount);
            intent.putExtra("tollAmount", mTollAmount);
            mTotalAmount = mOriginTotalAmount + mTollAmount;
            intent.putExtra("totalAmount", mTotalAmount);
            intent.putExtra("isDispatch", mIsDispatch);
            intent.putExtra("isPrepaid", mIsPrepaid);
            intent.putExtra("isFlatRate", mIsFlatRate);
            intent.putExtra("hasCreditCard", mHasCreditCard);
            intent.putExtra("passengerId", mPassengerId);
            intent.putExtra("passengerUUID", mPassengerUUID);
            intent.putExtra("passengerEmail", mPassengerEmail);
            intent.putExtra("driverCashBucket", mDriverCashBucket);

            startActivity(intent);
        }else {
            MyLog.d("creditcardPayment", "111");

            // The passenger id and order number are sent as strings, the toll as the current
            // mTollAmount.
            RequestParams requestParams = new RequestParams();
            requestParams.put("userId", Integer.toString(mPassengerId));
            requestParams.put("orderNo", Integer.toString(mOrderNo));
            requestParams.put("session", sessionManager.getSession());
            requestParams.put("tollAmount", mTollAmount);
            requestParams.put("partner", sessionManager.getPartner());

            PriravexRestClient.post("api/passenger/charge", requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Usable again for any answer that keeps the driver here, such as a non-200 one.
                    mBtnCreditCard.setEnabled(true);
                    if (statusCode == 200) {

                        // optInt returns 0 when "code" is absent, so only an explicit -4 is
                        // treated as a failed charge. Any other code, or a null response, falls to
                        // the summary branch.
                        if (response != null && response.optInt("code") == -4) {
                            MyLog.d("creditcardPayment", "2222");
                            // Credit Card charge failed
                            String message = "Credit Card Charge FAIL! Please ask passenger for credit card and try again. Error message: ";
                            JSONObject msgObj = response.optJSONObject("msg");
                            // With {"code":-4,"msg":{"message":"declined"}}, the toast text ends
                            // with "declined". Without a msg object, it ends at "Error message: ".
                            if (msgObj != null) message += msgObj.optString("message");

                            final String fail = message;
                            // The toast is posted to the UI thread in case the callback runs
                            // elsewhere; it can stay on screen while the card entry screen opens.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), fail, Toast.LENGTH_LONG).show();
                                }
                            });

                            Intent intent = new Intent(getApplicationContext(), EditCreditCardActivity.class);
                            intent.putExtra("orderNo", mOrderNo);
                            intent.putExtra("baseAmount", mBaseAmount);
                            intent.putExtra("tipAmount", mTipAmount);
                            intent.putExtra("tipPercentage", mTipPercentage);
                            intent.putExtra("promotionAmount", mPromotionAmount);
                            intent.putExtra("tollAmount", mTollAmount);
                            mTotalAmount = mOriginTotalAmount + mTollAmount;
                            intent.putExtra("totalAmount", mTotalAmount);
                            intent.putExtra("isDispatch", mIsDispatch);
                            intent.putExtra("isPrepaid", mIsPrepaid);
                            intent.putExtra("isFlatRate", mIsFlatRate);
                            intent.putExtra("passengerId", mPassengerId);
                            intent.putExtra("passengerUUID", mPassengerUUID);
                            intent.putExtra("passengerEmail", mPassengerEmail);
                            intent.putExtra("driverCashBucket", mDriverCashBucket);

                            // Finished so the driver re-enters the card on the new screen, which
                            // gets the same totals.
                            finish();
                            startActivity(intent);

                        } else {
                            MyLog.d("creditcardPayment", "222b");
                            // A charge accepted by the server moves on to the rating and email
                            // screen with the toll-inclusive total.
                            Intent intent = new Intent(getApplicationContext(), FareSummaryViewActivity.class);
                            intent.putExtra("orderNo", mOrderNo);
                            intent.putExtra("baseAmount", mBaseAmount);
                            intent.putExtra("tipAmount", mTipAmount);
                            intent.putExtra("tipPercentage", mTipPercentage);
                            intent.putExtra("promotionAmount", mPromotionAmount);
                            intent.putExtra("tollAmount", mTollAmount);
                            mTotalAmount = mOriginTotalAmount + mTollAmount;
                            intent.putExtra("totalAmount", mTotalAmount);
                            intent.putExtra("isDispatch", mIsDispatch);
                            intent.putExtra("isPrepaid", mIsPrepaid);
                            intent.putExtra("isFlatRate", mIsFlatRate);
                            intent.putExtra("passengerId", mPassengerId);
                            intent.putExtra("passengerUUID", mPassengerUUID);
                            intent.putExtra("passengerEmail", mPassengerEmail);
                            intent.putExtra("driverCashBucket", mDriverCashBucket);

                            finish();
                            startActivity(intent);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A network or server error keeps the driver on this screen with a short
                    // toast, and the button is usable again for a retry.
                    if (throwable != null) throwable.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Payment fail, please try again", Toast.LENGTH_SHORT).show();
                            mBtnCreditCard.setEnabled(true);
                        }
                    });

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // An error body that is not JSON, such as an HTML error page, fails the same way.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }
    }

    private void setCustomActionBar() {
        TextView actionbarTitle = (TextView)findViewById(R.id.actionbarTitle);
        actionbarTitle.setText(R.string.title_activity_fareview);
    }

    /**
     * Applies the typed toll when the keyboard's Done action fires.
     */
    class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only Done is handled and consumed; returning false for other actions leaves them to
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The keyboard is hidden first, so the updated total is not covered.
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                String tollInput = mToll.getText().toString().trim();
                if (tollInput.length()>0) {
                    try {
                        mTollAmount = Double.parseDouble(tollInput);
                        Double dbTotalAmount = mOriginTotalAmount + mTollAmount;
                        mTotal.setText(getString(R.string.currency_symbol) + String.format("%.2f", dbTotalAmount));

                    }catch (NumberFormatException e) {
                        mTollAmount = 0;
                        Double dbTotalAmount = mOriginTotalAmount + mTollAmount;
                        mTotal.setText(getString(R.string.currency_symbol) + String.format("%.2f", dbTotalAmount));
                    }
                }
                else {
                    // A blank field on Done clears the toll to 0, which the Enter path does not
                    // do.
                    mTollAmount = 0;
                    Double dbTotalAmount = mOriginTotalAmount + mTollAmount;
                    mTotal.setText(getString(R.string.currency_symbol) + String.format("%.2f", dbTotalAmount));

                }
                return true;
            }
            return false;
        }
    }

}
