package com.priravex.driver;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.priravex.driver.model.Job;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts only on a data payload whose "body" value is a JSON string; a notification payload is only
 * logged.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final int NOTIFICATION_ID = 1;

    private static final String TAG = "MyFirebaseMsgService";
    private SessionManager mSessionMgr;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("MyApp", "Calling OnCreate()");
        // onCreate runs before any onMessageReceived, so mSessionMgr is set before onDispatchJob
        // reads it.
        mSessionMgr = new SessionManager(getApplicationContext());

    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            try {
                // Messages without "body" are dropped. A body that is not valid JSON throws in the
                // JSONObject constructor and is dropped silently too.
                if (remoteMessage.getData().get("body") != null) {
                    JSONObject json = new JSONObject(remoteMessage.getData().get("body"));
                    onDispatchJob(json);
                }
            } catch (JSONException e) {

            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void scheduleJob() {
    }

    /**
     * Handle time allotted to BroadcastReceivers.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }


    public void displayAndUpdateJob(JSONObject responseObj) {
        // send job object back to activity
        Intent intent = new Intent(this, IncomingJobActivity.class);
        intent.putExtra("JOB_JSON_STRING", responseObj.toString());
        // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP reuses an
        // instance already on top instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void notifyActivity(String notificationStr, String buttonTitle) {
        // send notification object back to activity
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra("NOTIFICATION_STRING", notificationStr);
        intent.putExtra("NOTIFICATION_BUTTON_TITLE", buttonTitle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    // Pubnub message handlers
    public void notifyMessage(int orderNo, int code, JSONObject responseObj) {
        // send orderNo, code back to activity
        Intent intent = new Intent("com.priravex.driver");
        intent.putExtra("orderNo", orderNo);
        intent.putExtra("code", code);

        if (responseObj != null) {
            intent.putExtra("JOB_JSON_STRING", responseObj.toString());
        }

        sendBroadcast(intent);
    }

    // handle a pushed message according to its code
    private void onDispatchJob(JSONObject responseObj) {
        if (responseObj != null) {
            MyLog.d("driverApp onDispatchJob:", responseObj.toString());
            // Payloads with a non-empty "aps" string, a "pn_apns" object or a "pn_gcm" object are
            // only logged and never reach the code-based handling below.
            String msg = responseObj.optString("aps");
            if ((msg != null) && (msg.length() > 0)) {
                MyLog.d("driverApp receive push notification:", msg);
                return;
            }
            if (responseObj.optJSONObject("pn_apns") != null) {
                MyLog.d("driverApp receive ios push notification:", msg);
                return;
            }

            if (responseObj.optJSONObject("pn_gcm") != null) {
                MyLog.d("driverApp receive GCM push notification:", msg);
                return;
            }

            // optInt gives 0 when "code" is missing. No branch below handles 0, so such a message
            // ends up in notifyMessage.
            int code = responseObj.optInt("code");
            // Codes 21 and 22 carry "data" as a string, so their job is read from an empty object.
            JSONObject data = responseObj.optJSONObject("data");
            Job job = new Job(data != null ? data : new JSONObject());

            // Shuttle jobs are filtered here before the code checks. A shuttle cancellation ends
            // here; other shuttle codes continue into the code checks below.
            boolean isTaxi = !MyTool.isShuttle(job.getVehicleType());
            if (!isTaxi) {
                // shuttle jobs are processed immediately
                if (code == IncomingJobActivity.MSG_EHAIL_CUSTOMER_CANCEL) {

                    // Reset the current order if it is the one being cancelled
                    if (mSessionMgr.getCurrentOrderNo() == job.getOrderNo()) {
                        mSessionMgr.setCurrentOrderNo(0);
                        mSessionMgr.setOrderNo(0);
                        mSessionMgr.setMessage("");
                        mSessionMgr.setOrderStatus(0);
                    }

                    mSessionMgr.updateDriverInfo(mSessionMgr.getUserName(), mSessionMgr.getSession());

                    notifyActivity(getString(R.string.passenger_cancel) + "\nOrder No:" + job.getOrderNo(), getResources().getString(R.string.ok));
                    return;
                } else if (mSessionMgr.getCurrentOrderNo() == job.getOrderNo()) {
                    // For a shuttle order that is already current, every code other than 4 is
                    // dropped.
                    return;
                }
            }

            // New job offer. The guards below run in this order: shift on, logged in (userId 0
            // means logged out), no popup showing, then not busy on another job.
            if (code == IncomingJobActivity.MSG_NEW_EHAIL) {
                int orderNo = job.getOrderNo();
                Boolean isPreBooking = job.getIsScheduledJob();

                MyLog.d("driverApp", "a new ehail orderNo:" + orderNo);

                if (!mSessionMgr.getShift()) {
                    // the shift is off
                    MyLog.d("driverApp", "the driver is off shift now, disregard the message!");
                    return;
                }

                // if logout
                if (mSessionMgr.getUserId() == 0) {
                    MyLog.d("driverApp", "the driver is not logged in");
                    return;
                }

                // if there is a popup
                if (mSessionMgr.getHasOngoingMessage()) {
                    MyLog.d("driverApp", "the driver has ongoing message");
                    return;
                }

                int currentOrderNo = mSessionMgr.getOrderNo();
                int orderStatus = mSessionMgr.getOrderStatus();
                MyLog.d("driverApp", "driver current job - orderNo:" + currentOrderNo + " orderStatus:" + orderStatus);

                // Only immediate taxi jobs are refused while busy; prebooked and shuttle jobs pass
                // through. Busy means a non-zero orderNo and a non-empty stored message.
                msg = mSessionMgr.getMessage();
                MyLog.d("driverApp", "msg=" + msg);
                // if the driver is on a different job now, ignore the message
                if (!isPreBooking && isTaxi && (currentOrderNo != 0) && !msg.equals(""))
                {
                    // the driver is on another job now, ignore the message
                    MyLog.d("driverApp", "the driver is on a job now, disregard the message!");
                    return;
                }

                // the driver is free now, send the message to job manager to process the message
                displayAndUpdateJob(responseObj);

                return;
            }
            else if (code == 21) {
                // log out the driver if receive the message
                msg = "Your driver account is logged in with another device "+responseObj.optString("data", "Unknown Device")+". If this is not your device, please reset your driver password.";

                // The dialog is started before logout, and onLogoutSuccess receives the same text.
                // Here "data" is read as a string, while other codes read it as an object.
                notifyActivity(msg, getResources().getString(R.string.ok));

                mSessionMgr.onLogoutSuccess(getApplicationContext(), msg);
                return;
            }
            else if (code == 22) {
                // ASK DRIVER TO RESTART GPS
                notifyActivity(getResources().getString(R.string.msg_networking_lost), getResources().getString(R.string.msg_networking_button_title));

                // Falls back to a fixed text when "data" is absent.
                msg = responseObj.optString("data", "GPS lost, restart");
                mSessionMgr.onRestartGPS(getApplicationContext(), msg);
                return;
            }
            else if (code == IncomingJobActivity.MSG_EHAIL_CUSTOMER_CANCEL) {
                // Reset the current order if it is the one being cancelled
                if (mSessionMgr.getOrderNo() == job.getOrderNo()) {
                    mSessionMgr.setCurrentOrderNo(0);
                    mSessionMgr.setOrderNo(0);
                    mSessionMgr.setMessage("");
                    mSessionMgr.setOrderStatus(0);
                }

                int orderNo = job.getOrderNo();
                notifyActivity(getString(R.string.passenger_cancel) + "\nOrder No:" + orderNo, getResources().getString(R.string.ok));
            } else {
                // Every unhandled code, including 0 from a missing "code", is broadcast with the
                // full payload.
                notifyMessage(job.getOrderNo(), code, responseObj);

                Log.i("PUBNUB info", responseObj.toString());
            }
        }
    }
}
