/*
 * Lets the driver pick a tip, sign on a pad and submit payment for one order. The fare comes from
 * the launching intent in getIntentInfo and is shown by bindFareInfo. Tapping a tip segment
 * changes mTipPercentage, which payOrderWithSignature later reads. Done compresses the signature
 * to PNG and uploads it to Cloudinary on a background task, then sends the returned URL to the
 * server. On a successful reply, the server's recalculated amounts and the intent data are
 * forwarded to EditCreditCardActivity.
 */
package com.priravex.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cloudinary.Cloudinary;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class SignatureActivity extends Activity {
    private static final String LOGTAG = "SignatureActivity";

    /**
     * Progress dialog shown while the upload runs; onPostExecute dismisses it and nulls it.
     */
    Dialog dialog = null;

    SignaturePad mSignaturePad;
    SegmentView mTipSegment;
    TextView mBaseAmountText;
    TextView mTipAmountText;
    TextView mTollAmountText;
    TextView mPromotionAmountText;

    int mOrderNo;
    int mPassengerId;
    double mBaseAmount;
    double mTipAmount;
    /**
     * Percentage chosen in the tip segment (0, 10, 15 or 20); this, not mTipAmount, is what the
     * payment request sends.
     */
    double mTipPercentage;
    double mPromotionAmount;
    double mTollAmount;
    /**
     * Starts as the caller's total and is replaced by the server's totalAmount after a successful
     * payment call.
     */
    double mTotalAmount;
    Boolean mIsDispatch;
    Boolean mIsPrepaid;
    Boolean mIsFlatRate;
    Boolean mHasCreditCard;
    SessionManager mSessionManager;
    String mPassengerEmail;
    String mPassengerUUID;
    /**
     * Only carried through to the next screen; nothing here reads or changes it.
     */
    double mDriverCashBucket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        mTipSegment = (SegmentView) findViewById(R.id.segment_view);
        mSessionManager = new SessionManager(getApplicationContext());

        // Segment tag 0 is marked selected so the UI matches the No Tip percentage that
        // getIntentInfo sets.
        TextView tipSelected = (TextView)mTipSegment.findViewWithTag(0);
        tipSelected.setSelected(true);

        // getIntentInfo must run before bindFareInfo, because bindFareInfo formats the fields it
        // fills; reversed, every amount would show $ 0.00.
        setCustomActionBar();
        // add segment view click listener
        setSegmentClickListener();
        // get intent from caller
        getIntentInfo(getIntent());

        // fill assigned data
        bindFareInfo();

        TextView txtTerms = (TextView) findViewById(R.id.txtTerms);
        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // The terms string is HTML, and LinkMovementMethod makes its links tappable.
        txtTerms.setText(Html.fromHtml(getResources().getString(R.string.termsLink)));
    }

    private void bindFareInfo() {
        mBaseAmountText = (TextView) findViewById(R.id.text_base_amount);
        mTipAmountText = (TextView) findViewById(R.id.text_tip_amount);
        mTollAmountText = (TextView) findViewById(R.id.text_toll_amount);
        mPromotionAmountText = (TextView) findViewById(R.id.text_promotion_amount);

        mBaseAmountText.setText(String.format("$ %.2f", mBaseAmount));
        // With No Tip preselected, the label starts as "$ 0" without decimals; the segment
        // listener rewrites it as a two-decimal amount.
        mTipAmountText.setText("$ 0");
        mTollAmountText.setText(String.format("$ %.2f", mTollAmount));
        mPromotionAmountText.setText(String.format("$ %.2f", mPromotionAmount));
    }

    /**
     * Missing numeric extras become 0, missing booleans become false and missing strings become
     * null.
     */
    private void getIntentInfo(Intent myIntent) {
        mOrderNo = myIntent.getIntExtra("orderNo", 0);
        mPassengerId = myIntent.getIntExtra("passengerId", 0);
        mBaseAmount = myIntent.getDoubleExtra("baseAmount", 0.0);
        // Kept only to forward to the next screen when the server reply has no data object; the
        // tip label is computed from mTipPercentage instead.
        mTipAmount = myIntent.getDoubleExtra("tipAmount", 0.0);
        // The screen opens on "No Tip", so no percentage is sent until the driver taps a segment.
        mTipPercentage = 0.0;
        mPromotionAmount = myIntent.getDoubleExtra("promotionAmount", 0.0);
        mTollAmount = myIntent.getDoubleExtra("tollAmount", 0.0);
        mTotalAmount = myIntent.getDoubleExtra("totalAmount", 0.0);
        mIsDispatch = myIntent.getBooleanExtra("isDispatch", false);
        mIsPrepaid = myIntent.getBooleanExtra("isPrepaid", false);
        mIsFlatRate = myIntent.getBooleanExtra("isFlatRate", false);
        mHasCreditCard = myIntent.getBooleanExtra("hasCreditCard", false);
        mPassengerEmail = myIntent.getStringExtra("passengerEmail");
        mPassengerUUID = myIntent.getStringExtra("passengerUUID");
        mDriverCashBucket = myIntent.getDoubleExtra("driverCashBucket", 0.0);
    }

    private void setCustomActionBar() {
        TextView textView = (TextView) findViewById(R.id.actionbarTitle);
        textView.setText(R.string.title_activity_signature);

        Button actionbarLeftButton = (Button) findViewById(R.id.actionbar_left_button);
        actionbarLeftButton.setVisibility(View.VISIBLE);

        actionbarLeftButton.setText(R.string.button_back);
        Drawable d = getApplicationContext().getResources()
                .getDrawable(R.drawable.back);
        if (d != null) {
            // setCompoundDrawables uses the drawable's bounds as set, so without these bounds the
            // icon would not size to 60x60.
            d.setBounds(0, 0, 60, 60);
        }
        actionbarLeftButton.setCompoundDrawables(d, null, null, null);

        actionbarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the screen with no upload and no payment call.
                finish();
            }
        });

    }

    /**
     * Takes a View so it can serve as a click handler; it only wipes the pad.
     */
    public void clearSignature(View view) {
        mSignaturePad.clear();
    }

    /**
     * Click handler that turns the current pad content into a bitmap and starts the
     * upload-then-pay chain.
     */
    public void doneSignature(View view) {
        Bitmap bitmap = mSignaturePad.getSignatureBitmap();
        uploadBitmap(bitmap);
    }

    private void uploadBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A null bitmap does nothing: no dialog and no request.
        if (bitmap != null) {
            // PNG is lossless, so the quality argument 0 is ignored by the encoder.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapData = bos.toByteArray();
            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapData);

            // The upload runs in doInBackground because it is network I/O; onPostExecute runs on
            // the UI thread and may touch the dialog and start the payment call.
            AsyncTask<ByteArrayInputStream, Void, JSONObject> uploadTask = new AsyncTask<ByteArrayInputStream, Void, JSONObject>() {

                @Override
                protected JSONObject doInBackground(ByteArrayInputStream... arg0) {
                    try {
                        String url = getString(R.string.cloudinary_url);
                        // The Cloudinary client is configured from the URL in the string
                        // resources.
                        Cloudinary cloudinary = new Cloudinary(url);
                        @SuppressWarnings("unchecked")
                        Map<String, String> map = Cloudinary.emptyMap();
                        return cloudinary.uploader().upload(arg0[0], map);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(JSONObject jsb) {
                    // The dialog is dismissed first, so both the success and failure branches
                    // close it.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    if (jsb != null) {
                        MyLog.d(LOGTAG, jsb.optString("url", ""));
                        // A response without "url" yields an empty string, which is still passed
                        // on to the payment request.
                        String signUrl = jsb.optString("url", "");
                        payOrderWithSignature(signUrl);
                    } else {
                        String message = getString(R.string.msg_upload_signature_fail);
                        MyTool.showAlertForSeconds(SignatureActivity.this, message);
                    }
                }

            };
            // The dialog is shown before execute, so it already exists when onPostExecute runs.
            dialog = ProgressDialog.show(this, "Uploading", "Uploading signature");

            // The single stream arrives in doInBackground as arg0[0].
            uploadTask.execute(new ByteArrayInputStream[]{bs});
        }
    }

    /**
     * Sends the payment choice with the signature URL; the handler moves on to the credit card
     * screen only when the server confirms.
     */
    private void payOrderWithSignature(String signUrl) {
        JsonHttpResponseHandler paymentHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonRes) {
                // Success needs both HTTP 200 and "code" equal to 1; any other reply does nothing
                // and shows no message.
                if (statusCode == 200 && jsonRes.optInt("code", 0) == 1) {
                    JSONObject jsonObject = jsonRes.optJSONObject("data");
                    Intent creditCardIntent = new Intent(getApplicationContext(), EditCreditCardActivity.class);
                    // Without a "data" object, the next screen gets only the current field values
                    // and no originTotalAmount, taxAmount or isAfterSignature extras.
                    if (jsonObject != null) {
                        // Server values replace the local amounts, and any missing key becomes 0.
                        mBaseAmount = jsonObject.optDouble("baseAmount", 0);
                        mTotalAmount = jsonObject.optDouble("totalAmount", 0);
                        mTollAmount = jsonObject.optDouble("tollAmount", 0);
                        mPromotionAmount = jsonObject.optDouble("promotionAmount", 0);
                        mTipAmount = jsonObject.optDouble("tipAmount", 0);

                        // The server key is read as "orginTotalAmount" and forwarded under the
                        // extra name "originTotalAmount".
                        creditCardIntent.putExtra("originTotalAmount", jsonObject.optDouble("orginTotalAmount", 0));
                        creditCardIntent.putExtra("taxAmount", jsonObject.optDouble("taxAmount", 0));
                        creditCardIntent.putExtra("isAfterSignature", true);
                    }
                    creditCardIntent.putExtra("orderNo", mOrderNo);
                    creditCardIntent.putExtra("baseAmount", mBaseAmount);
                    creditCardIntent.putExtra("tipAmount", mTipAmount);
                    creditCardIntent.putExtra("tipPercentage", mTipPercentage);
                    creditCardIntent.putExtra("promotionAmount", mPromotionAmount);
                    creditCardIntent.putExtra("tollAmount", mTollAmount);
                    creditCardIntent.putExtra("totalAmount", mTotalAmount);
                    creditCardIntent.putExtra("isDispatch", mIsDispatch);
                    creditCardIntent.putExtra("isPrepaid", mIsPrepaid);
                    creditCardIntent.putExtra("isFlatRate", mIsFlatRate);
                    creditCardIntent.putExtra("hasCreditCard", mHasCreditCard);
                    creditCardIntent.putExtra("passengerId", mPassengerId);
                    creditCardIntent.putExtra("passengerUUID", mPassengerUUID);
                    creditCardIntent.putExtra("passengerEmail", mPassengerEmail);
                    creditCardIntent.putExtra("driverCashBucket", mDriverCashBucket);
                    // This activity is not finished, so it stays on the back stack behind the
                    // credit card screen.
                    startActivity(creditCardIntent);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (throwable != null) {
                    throwable.printStackTrace();
                }
                // After this toast the driver can tap done again, which uploads the signature a
                // second time.
                Toast.makeText(getApplicationContext(), "Network failure. Please try again", Toast.LENGTH_LONG).show();
            }
        };

        RequestParams requestParams = new RequestParams();
        requestParams.put("session", mSessionManager.getSession());
        requestParams.put("paymentType", "Credit Card");
        // The tip is sent as a percentage, not as an amount.
        requestParams.put("tipPercentage", mTipPercentage);
        requestParams.put("tollAmount", mTollAmount);
        requestParams.put("signature", signUrl);

        // The order number is part of the path, and the request is a PUT through the app's REST
        // client.
        String value = "api/jobPaymentType/" + mOrderNo;
        PriravexRestClient.put(value, requestParams, paymentHandler);
    }

    // setup segment click listener
    private void setSegmentClickListener() {
        mTipSegment.setOnSegmentViewClickListener(new SegmentView.onSegmentViewClickListener() {
            @Override
            public void onSegmentViewClick(View view, int position) {
                // An unknown position leaves the previous percentage but still refreshes the label
                // below.
                switch (position) {
                    case 0:
                        mTipPercentage = 0.0;
                        break;
                    case 1:
                        mTipPercentage = 10.0;
                        break;
                    case 2:
                        mTipPercentage = 15.0;
                        break;
                    case 3:
                        mTipPercentage = 20.0;
                        break;
                    default:
                        break;
                }
                // Example: a base of 42.00 with the 15% segment gives 42.00 * 15 / 100 = 6.30,
                // shown as "$ 6.30".
                mTipAmountText.setText(String.format("$ %.2f", mBaseAmount * mTipPercentage / 100));
            }
        });
    }
}
