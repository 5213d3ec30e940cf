/*
 * Shows one message screen built from the NOTIFICATION_STRING and NOTIFICATION_BUTTON_TITLE
 * extras, which MyFirebaseMessagingService.notifyActivity fills in; the single button carries the
 * given title and closes the screen when tapped.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NotificationActivity extends Activity implements View.OnClickListener {

    Button ok_btn;
    TextView mTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        Intent intent = getIntent();
        // A missing extra comes back as null, which the views show as empty text.
        String notificationStr = intent.getStringExtra("NOTIFICATION_STRING");
        String buttonTitle = intent.getStringExtra("NOTIFICATION_BUTTON_TITLE");
        mTxt = (TextView) findViewById(R.id.txtNotification);
        mTxt.setText(notificationStr);

        ok_btn = (Button) findViewById(R.id.ok_btn_id);
        ok_btn.setOnClickListener(this);

        ok_btn.setText(buttonTitle);
    }

    @Override
    public void onClick(View v) {
        // The id check ties finish to the button, the only view that uses this listener.
        if (v.getId() == R.id.ok_btn_id) {
            finish();
        }

    }
}
