/*
 * Shows the driver's waybill: on creation the activity binds its views, sets up a back-only action
 * bar and posts the stored user name and session to the waybill endpoint. A successful reply's
 * data object fills the driver, vehicle and fare views and the current order's number, pickup
 * time, passenger and route, with the two photos loaded through MyTool. Any request failure only
 * shows a short retry toast, so the screen keeps its layout text until a later visit succeeds.
 */
package com.priravex.driver;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.util.MyTool;

import cz.msebera.android.httpclient.Header;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class WaybillActivity extends Activity {

    /**
     * Bound once in onCreate and written only from the waybill response.
     */
    ImageView mDriverImageView;
    ImageView mCarImageView;
    TextView mDriverName;
    TextView mCommercialNo;
    TextView mDriverLicense;
    TextView mLicensePlate;
    TextView mRate;
    TextView mOrderNo;
    TextView mPickupTime;
    TextView mPassengerName;
    TextView mFrom;
    TextView mTo;

    /**
     * Built in onCreate before loadWaybill, which reads the user name and session from it.
     */
    SessionManager sessionManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill);
        setCustomActionBar();

        mDriverImageView = findViewById(R.id.photo_driver);
        mCarImageView = findViewById(R.id.photo_car);

        mDriverName = findViewById(R.id.txt_driver_name);
        mCommercialNo = findViewById(R.id.txt_commercial_no);
        mDriverLicense = findViewById(R.id.txt_driver_license);
        mLicensePlate = findViewById(R.id.txt_license_plate);
        mRate = findViewById(R.id.txt_rate);

        mOrderNo = findViewById(R.id.txt_order_no);
        mPickupTime = findViewById(R.id.txt_pickup_time);
        mPassengerName = findViewById(R.id.txt_passenger_name);
        mFrom = findViewById(R.id.txt_order_from);
        mTo = findViewById(R.id.txt_order_to);

        sessionManager = new SessionManager(getApplicationContext());

        loadWaybill();

    }

    /**
     * Sends one POST per activity creation and returns at once; the handler below fills the views
     * when the reply arrives, so the views show layout text until then.
     */
    private void loadWaybill() {
        RequestParams params = new RequestParams();
        params.put("userName", sessionManager.getUserName());
        params.put("session", sessionManager.getSession());

        PriravexRestClient.post("api/waybill", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (statusCode != 200 || response == null)
                    return;

                JSONObject data = response.optJSONObject("data");
                if (data == null)
                    return;

                final String firstName = data.optString("firstName");
                final String lastName = data.optString("lastName");
                final String commercialLicenseNo = data.optString("commercialLicenseNo");
                final String driverLicenseNumber = data.optString("driverLicenseNumber");
                final String licensePlate = data.optString("licensePlate");
                final String driverPhoto = data.optString("photo");
                final String vehiclePhoto = data.optString("vehiclePhoto");
                // Photos are queued before the text so image loading can begin while the rest of
                // the reply is parsed.
                showPhotoView(driverPhoto, vehiclePhoto);

                JSONObject fare = data.optJSONObject("fare");
                // A driver with no fare set up gets no "fare" object, and no rate line.
                if (fare == null) fare = new JSONObject();
                // Missing rates default to zero, which is what the per-km test below checks
                // against.
                double farePerMile = fare.optDouble("farePerMile", 0);
                double farePerKm = fare.optDouble("farePerKm", 0);
                final String rateDisplay;
                // Per-km rates are shown only when no per-mile rate is set
                if (fare.length() == 0) {
                    rateDisplay = "";
                } else if (farePerMile == 0 && farePerKm > 0) {
                    // The four values go to the format string in this order: base fare, distance
                    // rate, per-minute fare, minimum fare.
                    rateDisplay = String.format(getString(R.string.fare_info_km), fare.optDouble("baseFare"), farePerKm, fare.optDouble("farePerMinute"), fare.optDouble("minFare"));
                } else {
                    rateDisplay = String.format(getString(R.string.fare_info), fare.optDouble("baseFare"), farePerMile, fare.optDouble("farePerMinute"), fare.optDouble("minFare"));
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing name part comes through optString as empty, so the view still
                        // gets both parts joined by a space.
                        mDriverName.setText(firstName + " " + lastName);
                        mCommercialNo.setText(commercialLicenseNo);
                        mDriverLicense.setText(driverLicenseNumber);
                        mLicensePlate.setText(licensePlate);

                        if (!"priravex".equals("allpro")) {
                            mRate.setText(rateDisplay);
                        }
                    }
                });

                String  orderNo = data.optString("orderNo");
                if (orderNo == null)
                    return;

                String pickupTime = data.optString("pickupTime");
                // Parsing without keeping the parsed offset turns the time into the device's
                // default zone, so the clock time shown is local rather than the server's.
                DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
                // An empty pickupTime leaves the field as laid out. The parser accepts the ISO
                // forms with or without milliseconds, and any other shape throws
                // IllegalArgumentException.
                if (pickupTime.length() > 1) {
                    // A one-character value is also skipped by the length test above.
                    DateTime dtTemp = parser.parseDateTime(pickupTime);

                    // Shows a 24-hour time first, then a two-digit month, day and year.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm MM/dd/yy");
                    String pt = dtTemp.toString(formatter);
                    mPickupTime.setText(pt);
                }

                String passengerName = data.optString("passengerName");
                String from = data.optString("from");
                String to = data.optString("to");
                mOrderNo.setText(orderNo);
                mPassengerName.setText(passengerName);
                mFrom.setText(from);
                mTo.setText(to);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (throwable != null) {
                    throwable.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Network failure, please try again",
                                Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });
    }

    /**
     * Both loads run on the UI thread because they set image views; each asks for a 180 by 180
     * image.
     */
    private void showPhotoView(final String driverPhoto, final String vehiclePhoto) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyTool.loadCloudinaryImage(driverPhoto, mDriverImageView, "180", "180", false);
                MyTool.loadCloudinaryImage(vehiclePhoto, mCarImageView, "180", "180", false);
            }
        });
    }

    /**
     * Reuses the shared action bar layout, showing only the left button as a back control that
     * closes this activity.
     */
    private void setCustomActionBar() {
        TextView txtTitle = findViewById(R.id.actionbarTitle);
        txtTitle.setText(R.string.title_activity_waybill);

        Button button = findViewById(R.id.actionbar_left_button);
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.button_back);
        Drawable icon = getApplicationContext().getResources().getDrawable(R.drawable.back);
        // setCompoundDrawables draws the icon at exactly these bounds, so without them the icon
        // would have no size.
        icon.setBounds(0, 0, 60, 60);
        button.setCompoundDrawables(icon, null, null, null);

        button.setOnClickListener(new View.OnClickListener()  {

            @Override
            public void onClick(View v)   {
                finish();
            }
        });
    }
}
