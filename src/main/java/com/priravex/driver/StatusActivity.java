/*
 * Checks the driver's status with the server as soon as the screen opens. The user id and session
 * are posted as JSON to /api/checkStatus through AsyncHttpMethod. A reply whose code is not 1, or
 * that is not JSON, turns the status text red, shows the locationNotOK message and reveals the
 * help text. A code of 1 or a null result leaves the layout's text unchanged.
 */
package com.priravex.driver;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priravex.driver.util.AsyncHttpMethod;
import com.priravex.driver.util.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusActivity extends Activity {

	SessionManager sessionMgr;
	TextView mTxtStatus;
	TextView mTxtStatusHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		setCustomActionBar();
		// Created before checkStatus, which reads userId and session from it.
		sessionMgr = new SessionManager(getApplicationContext());

		mTxtStatus = (TextView) findViewById(R.id.txtStatus);
		mTxtStatusHelp = (TextView)findViewById(R.id.txtStatusHelp);
		// INVISIBLE keeps the help text's space in the layout, so revealing it later does not
		// shift the views.
		mTxtStatusHelp.setVisibility(View.INVISIBLE);
		
		// check the status of the driver
		checkStatus();
	}
	
	private void setCustomActionBar() {
		TextView textView = (TextView)findViewById(R.id.actionbarTitle); 
		textView.setText(R.string.title_activity_status);
		
		Button actionbarLeftButton = (Button)findViewById(R.id.actionbar_left_button);
		actionbarLeftButton.setVisibility(View.VISIBLE);
		
		actionbarLeftButton.setText(R.string.button_back);
		Drawable d = getApplicationContext().getResources().getDrawable(R.drawable.back);
		// setCompoundDrawables uses these bounds, so the icon is drawn at 60x60.
		d.setBounds(0, 0, 60, 60);		
		actionbarLeftButton.setCompoundDrawables(d, null, null, null);
		
		actionbarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void checkStatus() {
		// If a put throws, the exception is swallowed and the body is sent with only the keys
		// added before it.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userId", sessionMgr.getUserId());
			jsonObj.put("session", sessionMgr.getSession());
		} catch (JSONException e) {
		}

		// The method, path and JSON body are packed as the task's parameters in that order.
		String[] parms = new String[3];
		parms[0] = "POST";
		parms[1] = "/api/checkStatus";
		parms[2] = jsonObj.toString();

		MyLog.d("Button Click", parms[2]);
		// do the server call in background
		AsyncHttpMethod checkStatusTask = new AsyncHttpMethod(
				new AsyncHttpMethod.TaskListener() {
					public void onFinished(String result) {

						try {
							// A null result changes nothing; a code of 1 also leaves the status as
							// the layout shows it.
							if (result != null) {
								JSONObject jsonRes;
								jsonRes = new JSONObject(result);
								int code = jsonRes.optInt("code", -1);
								if (code != 1) {
									// Views are updated through runOnUiThread, so this works
									// whichever thread calls onFinished.
									runOnUiThread(new Runnable() {
										public void run() {
											mTxtStatus.setTextColor(Color.RED);
											mTxtStatus.setText(getResources().getString(R.string.locationNotOK));
											mTxtStatusHelp.setVisibility(View.VISIBLE);
										}
									});
								}
							}
						} catch (JSONException e) {
							// a response that is not JSON is treated as a failed status
							runOnUiThread(new Runnable() {
								public void run() {
									mTxtStatus.setTextColor(Color.RED);
									mTxtStatus.setText(getResources().getString(R.string.locationNotOK));
									mTxtStatusHelp.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				});
		
		// The request starts here; onFinished runs once it completes.
		checkStatusTask.execute(parms);

	}
}
