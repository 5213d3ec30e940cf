/*
 * Lets the driver pick how a trip ends and hands the choice back to the caller through setResult.
 * Both choice buttons share one click handler. The action bar's back button finishes without
 * setting a result, so the caller gets RESULT_CANCELED.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks why the trip ends: a driver cancel (cancelReason 0) or a passenger no-show (1), returned
 * with RESULT_OK. Back returns without a result.
 */
public class CancelTripActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_trip);
        setCustomActionBar();

        findViewById(R.id.btn_driver_cancel).setOnClickListener(this);
        findViewById(R.id.btn_no_show).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        // Any id other than the no-show button maps to 0, so only the two buttons registered in
        // onCreate should reach this handler.
        data.putExtra("cancelReason", v.getId() == R.id.btn_no_show ? 1 : 0);
        // The result has to be set before finish for the caller to receive it.
        setResult(RESULT_OK, data);
        finish();
    }

    private void setCustomActionBar() {
        TextView actionbarTitle = (TextView) findViewById(R.id.actionbarTitle);
        actionbarTitle.setText(R.string.title_activity_cancel_trip);

        Button actionbarLeftButton = (Button) findViewById(R.id.actionbar_left_button);
        actionbarLeftButton.setVisibility(View.VISIBLE);
        actionbarLeftButton.setText(R.string.button_back);
        Drawable d = getApplicationContext().getResources().getDrawable(R.drawable.back);
        // Without bounds set here, setCompoundDrawables would draw the back icon with empty
        // bounds.
        d.setBounds(0, 0, 60, 60);
        actionbarLeftButton.setCompoundDrawables(d, null, null, null);
        actionbarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
