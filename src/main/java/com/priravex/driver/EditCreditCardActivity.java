/*
 * Collects card details, typed or scanned, and turns them into a Stripe token. It posts that token
 * with the order to a charge endpoint and moves to the fare summary on success. Fare extras read
 * by getIntentInfo are carried through unchanged to FareSummaryViewActivity. The pay button is
 * disabled on tap and set enabled again on every path that stays on this screen, so the button
 * cannot start a second attempt while one is running. Card checks run in createCard, the Stripe
 * key is chosen in initStripe, and the charge call lives in creditcardPayment.
 */
package com.priravex.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import cz.msebera.android.httpclient.Header;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.json.JSONObject;

public class EditCreditCardActivity extends Activity implements View.OnClickListener {

    EditText cardHolderEditText;
    EditText cardNumberEditText;
    EditText cardExpiresEditText;
    EditText cardCVVEditText;
    EditText cardZipEditText;

    Button mBtnCreditCard;

    int mOrderNo;
    double mBaseAmount;
    double mTipAmount;
    double mTipPercentage;
    double mPromotionAmount;
    double mTollAmount;
    double mTotalAmount = 0.00;
    Boolean mIsDispatch;
    Boolean mIsPrepaid;
    Boolean mIsFlatRate;
    int mPassengerId;
    String mPassengerUUID;
    String mPassengerEmail;
    double mDriverCashBucket;

    SessionManager sessionManager;
    /**
     * Assigned by initStripe on each save; if construction throws, it keeps its earlier value,
     * which is null before any successful construction.
     */
    Stripe stripe;

    /**
     * Request code that ties the card scanner's result back to onActivityResult.
     */
    private static final int MY_SCAN_REQUEST_CODE = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_creditcard);
        setCustomActionBar();


        cardHolderEditText = (EditText)findViewById(R.id.etxt_card_holder);
        cardNumberEditText = (EditText)findViewById(R.id.etxt_card_number);
        cardExpiresEditText = (EditText)findViewById(R.id.etxt_card_expires);
        cardCVVEditText = (EditText)findViewById(R.id.etxt_card_cvv);
        cardZipEditText = (EditText)findViewById(R.id.etxt_card_zip);

        mBtnCreditCard = (Button) findViewById(R.id.btn_credit_card);
        mBtnCreditCard.setOnClickListener(this);

        getIntentInfo(getIntent());
        sessionManager = new SessionManager(getApplicationContext());
        // Installs the expiry formatter once the field has been found above.
        setCardExpiresTextChangedListener();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btn_credit_card){
            // Disabled before saving so repeated taps cannot start a second token request;
            // saveCredit and creditcardPayment enable it again on each path that stays here.
            mBtnCreditCard.setEnabled(false);
            saveCredit();
        }
    }

    /**
     * Reads the fare extras with 0, false or null defaults; the same keys are written to the
     * summary intent after a successful charge.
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
        mPassengerEmail = intent.getStringExtra("passengerEmail");
        mPassengerUUID = intent.getStringExtra("passengerUUID");

        mDriverCashBucket = intent.getDoubleExtra("driverCashBucket", 0);

        intent.getBooleanExtra("isAfterSignature", false);
        intent.getDoubleExtra("originTotalAmount", 0);
        intent.getDoubleExtra("taxAmount", 0);
    }


    /**
     * Validates the form, then asks Stripe for a token. The progress dialog is shown only while
     * the token is requested and is dismissed on every outcome before the charge request starts.
     */
    private void saveCredit(){
        Card card = createCard();
        if(card==null){
            mBtnCreditCard.setEnabled(true);
            return;
        }
        final ProgressDialog dialog = ProgressDialog.show(this, null,  getString(R.string.msg_saving));

        // The key is chosen afresh on every attempt, so a key stored in the session after this
        // screen opened is used on the next try.
        initStripe();
        if(stripe==null){
            dialog.dismiss();
            mBtnCreditCard.setEnabled(true);
            return;
        }
        stripe.createToken(
            card,
            new TokenCallback() {
                public void onSuccess(Token token) {
                    dialog.dismiss();
                    // Only the token id goes to the charge endpoint; the card fields themselves
                    // are not among its parameters.
                    creditcardPayment(token.getId());
                }
                public void onError(Exception error) {
                    dialog.dismiss();
                    // Show localized error message
                    MyTool.showAlertForSeconds(getApplicationContext(), error.getLocalizedMessage());
                    mBtnCreditCard.setEnabled(true);
                }
            }
        );
    }


    /**
     * Picks the publishable key for the current environment: live when PriravexRestClient reports
     * production, test otherwise. A session key is used only when it is longer than one character,
     * so an empty or one-character value falls back to the string resource.
     */
    private void initStripe(){
        String stripeTestKey = sessionManager.getStripeTestKey();
        String stripeLiveKey = sessionManager.getStripeLiveKey();

        String publishableKey;

        // Session keys take precedence; fall back to the bundled keys.
        if(PriravexRestClient.getIsProduction()){
            publishableKey = stripeLiveKey.length() > 1 ? stripeLiveKey : getString(R.string.stripe_live_key);
        }else{
            publishableKey = stripeTestKey.length() > 1 ? stripeTestKey : getString(R.string.stripe_test_key);
        }

        MyLog.d("publishableKey: ", publishableKey);

        // On AuthenticationException the user sees the message and stripe is left as it was;
        // saveCredit then stops if it is still null.
        try {
            stripe = new Stripe(publishableKey);
        } catch (AuthenticationException e) {
            MyTool.showAlertForSeconds(getApplicationContext(), e.getLocalizedMessage());
            e.printStackTrace();
        }
    }



    private void setCardExpiresTextChangedListener(){
        // Inserts the "/" after the month and removes it again when deleting.
        cardExpiresEditText.addTextChangedListener(new TextWatcher() {
            // Trimmed length before each edit, compared afterwards to tell typing from deleting.
            private int oldLength = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldLength = TextUtils.getTrimmedLength(s);
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                int len = TextUtils.getTrimmedLength(s);
                // Typing the second digit, e.g. going from "1" to "12", appends the slash to give
                // "12/". The append re-enters this watcher with old length 2 and new length 3,
                // which matches neither branch, so it stops there.
                if(len == 2 ){
                    if(len > oldLength){
                        s.append("/");
                    }
                }
                else if(len == 3 ){
                    // Deleting down to three characters, e.g. from "12/5" to "12/", also removes
                    // the slash, leaving "12". That delete re-enters with old length 3 and new
                    // length 2, which does not append because the text got shorter.
                    if(len < oldLength){
                        s.delete(2,3);
                    }
                }
            }
        });
    }



    /**
     * Builds a Stripe Card from the trimmed fields, with the country fixed to US. It then checks
     * holder, number, expiry and CVC in that order; the first failure focuses its field, shows an
     * error on it and returns null. The postal code is passed to the card but not checked here.
     */
    private Card createCard(){

        String card_holder = cardHolderEditText.getText().toString().trim();
        String card_number = cardNumberEditText.getText().toString().trim();
        String card_expires = cardExpiresEditText.getText().toString().trim();

        // Expiry text such as "08/27" gives month 8 and year 27.
        Integer exp_month = getExpMonthAndYear(card_expires)[0];
        Integer exp_year = getExpMonthAndYear(card_expires)[1];

        String card_cvv = cardCVVEditText.getText().toString().trim();
        String card_zip = cardZipEditText.getText().toString().trim();
        Card card = new Card(card_number, exp_month, exp_year, card_cvv,
                card_holder, null, null,
                null, null, card_zip, "US");


        if(TextUtils.getTrimmedLength(cardHolderEditText.getText().toString())==0){
            cardHolderEditText.requestFocus();
            cardHolderEditText.setError(getString(R.string.msg_input_card_holder));
            return null;
        }


        if (!card.validateNumber()) {
            cardNumberEditText.requestFocus();
            cardNumberEditText.setError(getString(R.string.msg_invalid_number));
            return  null;
        }

        if (!card.validateExpiryDate()) {
            cardExpiresEditText.requestFocus();
            cardExpiresEditText.setError(getString(R.string.msg_invalid_expires));
            return  null;
        }


        if (!card.validateCVC()) {
            cardCVVEditText.requestFocus();
            cardCVVEditText.setError(getString(R.string.msg_invalid_CVV));
            return  null;
        }

        return card;
    }



    /**
     * Splits "MM/YY" text at the slash into {month, year}. No slash or more than one slash returns
     * {0, 0}. "12/" also returns {0, 0}, because split drops the trailing empty string and leaves
     * one part.
     */
    private Integer[] getExpMonthAndYear(String expires){
        Integer[] monthAndYear = {0, 0};
        if(expires.contains("/")){
            String[] array = expires.split("/");
            if(array.length==2){
                try {
                    monthAndYear[0] = Integer.parseInt(array[0]);
                    monthAndYear[1] = Integer.parseInt(array[1]);
                } catch (NumberFormatException e) {
                    // A part that is not a number, such as the empty month in "/5", gives {0, 0}.
                    monthAndYear = new Integer[]{0, 0};
                }
            }
        }
        return monthAndYear;
    }

    /**
     * Sends the order number, session, toll, Stripe token and partner to the charge endpoint. A
     * 200 response whose code is -4 is treated as a declined charge and shown with the message
     * from its msg object. Any other 200 response moves on to the summary.
     */
    private void creditcardPayment(String stripeToken){
        RequestParams params = new RequestParams();
        params.put("orderNo", Integer.toString(mOrderNo));
        params.put("session", sessionManager.getSession());
        params.put("tollAmount", mTollAmount);
        params.put("token", stripeToken);
        params.put("partner", sessionManager.getPartner());

        PriravexRestClient.post("api/passenger/charge1", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Pay is usable again, so a declined card can be corrected and retried.
                mBtnCreditCard.setEnabled(true);
                // A success callback with any status other than 200 only re-enables the button;
                // the driver stays here with no message.
                if(statusCode==200){
                    if(response!=null && response.optInt("code")==-4){
                        JSONObject msgObj = response.optJSONObject("msg");
                        String errMsg = "Credit Card Charge FAIL! Please fix the error or try a different credit card. Error Message: ";
                        // The message text is appended only when msg is an object; otherwise the
                        // fixed prefix is shown alone.
                        errMsg += msgObj!=null ? msgObj.optString("message") : "";
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                    }else{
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

                        // Finishing first removes the card form from the back stack, so Back from
                        // the summary does not reopen it.
                        finish();
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if(throwable!=null){
                    throwable.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), "Payment fail, please try again", Toast.LENGTH_LONG).show();
                mBtnCreditCard.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // An error body that is not JSON, such as an HTML error page, fails the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

        });
    }


    /**
     * Back just finishes, returning to whichever screen started this one with no result passed
     * back.
     */
    private void setCustomActionBar(){
        TextView actionbar_title = (TextView) findViewById(R.id.actionbarTitle);
        actionbar_title.setText(R.string.title_activity_credit_card);
        Button actionbar_leftBtn = (Button) findViewById(R.id.actionbar_left_button);
        actionbar_leftBtn.setVisibility(View.VISIBLE);
        actionbar_leftBtn.setText(R.string.button_back);
        Drawable backImg = getApplicationContext().getResources().getDrawable(R.drawable.back);
        backImg.setBounds(0,0,60,60);
        actionbar_leftBtn.setCompoundDrawables(backImg,null,null,null);
        actionbar_leftBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }



    /**
     * Opens the card.io scanner requiring an expiry but neither CVV nor postal code, with manual
     * entry inside the scanner turned off. Its result arrives in onActivityResult under
     * MY_SCAN_REQUEST_CODE. The View parameter lets it serve as a click handler.
     */
    public void scanCreditCard(View pressed) {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra("io.card.payment.requireExpiry", true);
        scanIntent.putExtra("io.card.payment.requireCVV", false);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        scanIntent.putExtra("io.card.payment.suppressManual", true);
        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resultStr;
        // Other request codes and results with no data are ignored. The card number is always
        // replaced; the other fields change only when the scan supplies them.
        if (requestCode == MY_SCAN_REQUEST_CODE && data!=null) {
            if (data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

                resultStr = scanResult.cardNumber;
                cardNumberEditText.setText(resultStr);
                if(scanResult.isExpiryValid()){
                    String expiryMonth = String.valueOf(scanResult.expiryMonth);
                    // Writes the expiry in the same "MM/YY" form the typing formatter produces,
                    // e.g. month 8 of 2027 becomes "08/27". setText also fires the watcher, but a
                    // new length of 5 matches neither of its branches.
                    expiryMonth = scanResult.expiryMonth < 10 ? "0"+expiryMonth : expiryMonth;
                    String expiryYear = String.valueOf(scanResult.expiryYear-2000);
                    resultStr = expiryMonth + "/" + expiryYear;
                    cardExpiresEditText.setText(resultStr);
                }
                if(scanResult.cvv!=null){
                    cardCVVEditText.setText(scanResult.cvv);
                }
                if(scanResult.postalCode!=null){
                    cardZipEditText.setText(scanResult.postalCode);
                }
            }
        }
    }
}
