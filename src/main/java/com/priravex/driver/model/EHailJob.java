/*
 * Holds one e-hail order parsed from a JSON object: fromJSONObject copies each key with a default
 * of -1 for the integers and an empty string for the text fields, and the getters return the
 * stored values.
 */
package com.priravex.driver.model;

import org.json.JSONException;
import org.json.JSONObject;

public class EHailJob {
    private int orderNo;
    private int orderStatus;
    private String userName;
    private String userPhone;
    private String userLocation;
    private double[] userLoc = new double[2];
    private String orderTime;

    static public EHailJob fromJSONObject(JSONObject obj) {
        EHailJob job = new EHailJob();
        job.orderNo = obj.optInt("orderNo", -1);
        job.orderStatus = obj.optInt("orderStatus", -1);
        job.userName = obj.optString("userName", "");
        job.userPhone = obj.optString("userPhone", "");
        job.userLocation = obj.optString("userLocation", "");
        job.orderTime = obj.optString("orderTime", "");

        // Coordinates need a "userLoc" array of at least two numbers. A missing key, a short array
        // or a non-numeric entry throws, the trace is printed and the unfilled slots keep 0.0, so
        // a failure at index 1 leaves only the first value set.
        try {
            job.userLoc[0] = obj.getJSONArray("userLoc").getDouble(0);
            job.userLoc[1] = obj.getJSONArray("userLoc").getDouble(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return job;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public int getOrderStatus() { return orderStatus; }

    public String getUserName() {
        return userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getUserLocation() {
        return userLocation;
    }

    public double[] getUserLoc() {
        return userLoc;
    }

    public String getOrderTime() {
        return orderTime;
    }
}
