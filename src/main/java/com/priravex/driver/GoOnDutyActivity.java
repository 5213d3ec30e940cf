package com.priravex.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shown while the driver is off duty. Its button puts the driver back on shift the way
 * MainActivity's shift button does, then opens MainActivity.
 */
public class GoOnDutyActivity extends Activity {

    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_on_duty);

        TextView actionbarTitle = (TextView) findViewById(R.id.actionbarTitle);
        actionbarTitle.setText(R.string.title_activity_go_on_duty);

        session = new SessionManager(getApplicationContext());

        findViewById(R.id.btn_go_on_duty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.setShift(true);
                // The flag returns to 0 (available) only when there is no current job.
                if (session.getOrderNo() == 0 || session.getMessage().equals("")) {
                    session.setStatusFlag(0);
                }
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        });
    }
}
