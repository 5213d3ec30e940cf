/*
 * Collects the credentials, rejects an empty field, and posts them with the button disabled so a
 * second tap cannot send a second request. A reply counts as a login only when its code is 1 and
 * it carries a data object. storeLogin then writes that object into the session's login, partner
 * and vehicle stores before MainActivity opens in a fresh task. Any failure, whether or not its
 * body is JSON, turns the button back on and shows a message.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs the driver in. The email and password go to api/login; the profile, partner data and
 * vehicle that the server answers with are stored in the session, and MainActivity opens.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    SessionManager session;
    EditText mEmail;
    EditText mPassword;
    Button mBtnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TextView actionbarTitle = (TextView) findViewById(R.id.actionbarTitle);
        actionbarTitle.setText(R.string.title_activity_login);

        session = new SessionManager(getApplicationContext());

        mEmail = (EditText) findViewById(R.id.etxt_email);
        mPassword = (EditText) findViewById(R.id.etxt_password);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);

        // A logout passes its reason as "msg" and keeps the email, which is filled in again.
        TextView txtMsg = (TextView) findViewById(R.id.txt_login_msg);
        txtMsg.setText(getIntent().getStringExtra("msg"));
        mEmail.setText(session.getEmail());
    }

    @Override
    public void onClick(View v) {
        // The email is trimmed, but the password is sent exactly as typed, so leading or trailing
        // spaces in it are kept.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (email.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.msg_login_empty, Toast.LENGTH_LONG).show();
            return;
        }

        // Stays disabled until the server answers; every callback below turns it back on, so a
        // failed login leaves the form usable.
        mBtnLogin.setEnabled(false);
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);

        PriravexRestClient.post("api/login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                mBtnLogin.setEnabled(true);
                JSONObject data = response.optJSONObject("data");
                // A 2xx reply can still refuse the login: a code other than 1, or no data object,
                // shows the server's msg, or the generic failure text when msg is absent.
                if (response.optInt("code") != 1 || data == null) {
                    Toast.makeText(getApplicationContext(),
                            response.optString("msg", getString(R.string.msg_login_failed)), Toast.LENGTH_LONG).show();
                    return;
                }
                // The session is written before MainActivity starts, so that screen reads the new
                // login.
                storeLogin(data);

                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TASK together with NEW_TASK drops the login screen and any older screens,
                // so back from MainActivity leaves the app instead of returning here.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mBtnLogin.setEnabled(true);
                // The error body is ignored; every network or HTTP failure shows the same message.
                Toast.makeText(getApplicationContext(), R.string.msg_login_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // An error body that is not JSON, such as an HTML error page, fails the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private void storeLogin(JSONObject data) {
        // optJSONArray gives null when the key is missing or is not an array, which the next line
        // turns into "".
        JSONArray jobQueueArray = data.optJSONArray("jobQueue");
        // The job queue is stored as JSON text, or as "" when the response has none.
        String jobQueue = jobQueueArray != null ? jobQueueArray.toString() : "";

        // Arguments are positional and must follow createLoginSession's parameter order. Missing
        // strings become "" and missing ints 0, except that partner defaults to "priravex",
        // maxPassengers to 2 and currentPassengers to 0.
        session.createLoginSession(data.optString("partner", "priravex"), data.optString("userName"),
                data.optString("userEmail"), data.optInt("organizationId"), data.optString("organizationName"),
                data.optString("organizationPhoto"), data.optInt("userId"), data.optString("userRole"),
                data.optString("firstName"), data.optString("lastName"), data.optString("photo"),
                data.optString("phone"), data.optString("localPhone"), data.optString("countryPhoneCode"),
                data.optString("vehiclePhone"), data.optString("phoneType"), data.optString("driverLicenseNumber"),
                data.optString("plan"), data.optString("channel"), data.optString("session"),
                data.optInt("vehicleId"), data.optInt("vehicleType"), data.optString("vehiclePhoto"),
                data.optString("vehicleTypeName"), jobQueue,
                data.optInt("maxPassengers", 2), data.optInt("currentPassengers", 0));

        session.savePartner(data.optString("driverAppName"), data.optString("driverAppTitle"),
                data.optString("contactUrl"), data.optString("termsUrl"), data.optString("privacyUrl"),
                data.optString("facebookUrl"), data.optString("twitterUrl"), data.optString("stripeTestKey"),
                data.optString("stripeLiveKey"), data.optString("tripsUrl"), data.optString("driverSignupUrl"),
                data.optString("forgotPasswordUrl"), data.optString("copyright"));

        // Make, model, year and plate are stored apart from the vehicle id and type passed to
        // createLoginSession above.
        session.saveVehicleInfo(data.optString("make"), data.optString("model"), data.optString("year"),
                data.optString("licensePlate"));
    }
}
