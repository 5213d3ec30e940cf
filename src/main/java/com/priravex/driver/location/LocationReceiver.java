/*
 * Turns each fused location broadcast into a server update and an in-app notice. onReceive takes
 * the newest fix from the result, reads driver, vehicle and session details from a fresh
 * SessionManager and hands them to saveLocation, which builds a JSON body and queues a POST to a
 * shuttle or regular position endpoint. After that the same fix goes out as a local
 * "locationUpdate" broadcast for screens in this process.
 */
package com.priravex.driver.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.LocationResult;
import com.priravex.driver.SessionManager;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationReceiver extends WakefulBroadcastReceiver {

    /**
     * Replaced on each receive; saveLocation reads the order queue through it, so it must be set
     * before saveLocation runs.
     */
    SessionManager sessionMgr;

    @Override
    public void onReceive(Context context, Intent intent) {

        sessionMgr = new SessionManager(context);

        MyLog.d("LocationReceiver:", "onReceive");

        // Broadcasts without a location result are ignored; when a result holds several fixes only
        // the newest is used.
        if (LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            Location location = result.getLastLocation();
            if (location != null) {
                MyLog.d("latation:", location.toString() + ", channel:" + sessionMgr.getChannel());
                try {
                    // The server post is queued before the local broadcast; a JSONException while
                    // building the body skips the post but the broadcast still goes out.
                    saveLocation(context,
                            sessionMgr.getOrganizationId(),
                            sessionMgr.getUserId(),
                            sessionMgr.getName(),
                            sessionMgr.getChannel(),
                            sessionMgr.getVehicleId(),
                            sessionMgr.getVehicleType(),
                            sessionMgr.getStatusFlag(),
                            sessionMgr.getSession(),
                            location,
                            sessionMgr.getSeats());
                } catch (JSONException ex) {
                }


                Intent locationIntent = new Intent("locationUpdate");
                sendLocationBroadcast(locationIntent, context, location);

            }
        }
    }

    private void sendLocationBroadcast(Intent intent, Context context , Location location) {


        // Listeners read these keys: latitude, longitude and bearing as degrees, speed as a float
        // and time as epoch milliseconds.
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longitude", location.getLongitude());
        intent.putExtra("speed",location.getSpeed());
        intent.putExtra("time",location.getTime());
        intent.putExtra("bearing",location.getBearing());
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


    }

    private void saveLocation(Context context, int organizationId, int userId, String driverName, String channel, int vehicleId , int vehicleType, int status, String session, Location location, int seats)
            throws JSONException {

        JSONObject locJObject = new JSONObject();

        JSONArray locArray = new JSONArray();
        // Longitude comes before latitude, so a fix at latitude 40.1, longitude -74.2 is sent as
        // "loc": [-74.2, 40.1].
        locArray.put(location.getLongitude());
        locArray.put(location.getLatitude());
        locJObject.put("loc", locArray);

        locJObject.put("organizationId", organizationId);
        locJObject.put("userId",  userId);
        locJObject.put("driverName",  driverName);
        locJObject.put("channel", channel);
        locJObject.put("vehicleId", vehicleId);
        locJObject.put("vehicleType", vehicleType);

        locJObject.put("session", session);

        locJObject.put("time", location.getTime());
        locJObject.put("alt", location.getAltitude());
        locJObject.put("spd", location.getSpeed());
        locJObject.put("acc", location.getAccuracy());
        locJObject.put("pro", location.getProvider());

        locJObject.put("status", status);
        locJObject.put("seats", seats);

        // Only shuttle vehicle types send their queued order numbers along with the fix.
        if (MyTool.isShuttle(vehicleType)) {
            JSONArray jobQueue = new JSONArray(sessionMgr.getOrderNoQueue());
            locJObject.put("jobQueue", jobQueue);
        }

        // Shuttle fixes go to /api/pos1 and all others to /api/pos, both under the shared API
        // base.
        String posURL = MyTool.isShuttle(vehicleType) ? MyTool.getApiBase() + "/api/pos1" : MyTool.getApiBase() + "/api/pos";
        JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST, posURL,
                locJObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }

        },

                // The final parameter overrides the method onErrorResponse() and passes VolleyError
                //as a parameter
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }

                });
        // The app's one request queue takes each fix. The response body is ignored and errors are
        // only printed.
        MyTool.getRequestQueue(context).add(jr);
    }
}
