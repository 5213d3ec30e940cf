/*
 * Turns one order record from the server's JSON into a Job and sends the driver's status changes
 * for it back to the server. The JSON constructor reads every key with a default. It then composes
 * the full pickup text, a shorter display form and the destination from structured address parts,
 * falling back to free-text locations when those parts are empty, and reads the pickup
 * coordinates. updateServer issues a PUT through PriravexRestClient and reports the outcome
 * through OnJSONResponseCallback. getVehicleName prefers the server's vehicle name and otherwise
 * maps the numeric vehicle type through getCarTypeValue.
 */
package com.priravex.driver.model;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.PriravexRestClient;
import com.priravex.driver.util.MyLog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Job {
    /**
     * Read from JSON with a default of 0 and replaceable through setDriverId; updateServer sends
     * whatever value it holds at call time, so set it before updating a job whose JSON lacked the
     * key.
     */
    private int driverId;
    /**
     * Defaults to -1 when the key is missing; updateServer appends it to the request path, so such
     * a job would be sent to api/jobStatus/-1.
     */
    private int orderNo;
    private boolean isDispatch;
    private boolean isScheduledJob;
    /**
     * Raw status code as received, defaulting to JobStatus.NO_ORDER's code of -1;
     * JobStatus.fromCode converts it, and updateServer does not change it.
     */
    private int orderStatus;
    private int passengerId;
    /**
     * Looked up through getCarTypeValue only when vehicleName is empty.
     */
    private int vehicleType;
    private String vehicleName;
    private String passengerName;
    private String passengerUserName;
    private String passengerPhone;
    private String passengerLocalPhone;
    private String passengerCountryPhoneCode;
    private String passengerPhoto;
    private String recipientName;
    private String recipientPhone;
    private String pickupLandmark;
    private String info;
    private String agencyAccount;
    /**
     * Both arrays come from optJSONArray and are null when the key is absent or not an array, so
     * getWaypoints and getDepenents can return null.
     */
    private JSONArray waypoints;
    private JSONArray depenents;
    /**
     * Full pickup text as "line, city, state", built even when parts are empty, so all-empty parts
     * give ", , "; non-dispatch jobs with no line and no city use passengerLocation instead.
     */
    private String pickupAddr;
    private int passengerNumber;
    /**
     * Read only for dispatch jobs, so it stays false otherwise.
     */
    private boolean isRoundTrip;
    /**
     * Its final value comes from the read at the end of the JSON constructor, which runs for every
     * job.
     */
    private boolean isPrepaid;
    /**
     * Short "city, state" form for display, or the passengerLocation text on the non-dispatch
     * fallback path.
     */
    private String displayPickupAddr;
    /**
     * The empty initializer only survives the no-argument constructor; the JSON constructor always
     * replaces it with a non-empty value.
     */
    private String destAddr = "";
    /**
     * Filled from the first two entries of "passengerLoc"; stays (0.0, 0.0) when no usable array
     * arrives.
     */
    private double[] pickupLoc = new double[2];
    private String orderTime;
    private String pickupTime;
    private String arriveTime;
    private double totalAmount;
    private double driverPayout;
    private int updateServerCode;

    /**
     * Leaves every field at its Java default: strings other than destAddr are null, numbers 0,
     * flags false and pickupLoc (0.0, 0.0).
     */
    public Job(){

    }

    /**
     * Every opt call supplies a fallback, so missing keys never throw here; only the coordinate
     * parse below can raise a JSONException, and it is caught.
     */
    public Job(JSONObject ja){
        orderNo = ja.optInt("orderNo", -1);
        isDispatch = ja.optBoolean("isDispatch");
        isScheduledJob = ja.optBoolean("isScheduledJob");
        driverId = ja.optInt("driverId", 0);
        passengerId = ja.optInt("passengerId", 0);
        orderStatus = ja.optInt("orderStatus", JobStatus.NO_ORDER.getCode());
        vehicleType = ja.optInt("vehicleType", 0);
        vehicleName = ja.optString("vehicleName", "");
        passengerName = ja.optString("passengerName", "");
        passengerUserName = ja.optString("passengerUserName", "");
        passengerPhone = ja.optString("passengerPhone", "");
        passengerLocalPhone = ja.optString("passengerLocalPhone", "");
        passengerCountryPhoneCode = ja.optString("passengerCountryPhoneCode", "");
        passengerPhoto = ja.optString("passengerPhoto", "");
        info = ja.optString("info", "");
        agencyAccount = ja.optString("agencyAccount", "");
        recipientName = ja.optString("recipientName", "");
        recipientPhone = ja.optString("recipientPhone", "");
        pickupLandmark = ja.optString("pickupLandmark", "");

        // Pickup Address
        String pickupAddressLine =  ja.optString("pickupAddress", "");
        String pickupCity = ja.optString("pickupCity", "");
        String pickupState = ja.optString("pickupState", "");
        String pickupZip = ja.optString("pickupZip", "");

        // Dropoff Address
        String dropoffAddressLine =  ja.optString("dropoffAddress", "");
        String dropoffCity = ja.optString("dropoffCity", "");
        String dropoffState = ja.optString("dropoffState", "");
        String dropoffZip = ja.optString("dropoffZip", "");

        // Dependents & Waypoints
        depenents = ja.optJSONArray("dependents");
        waypoints = ja.optJSONArray("waypoints");

        // Pickup address for clarify
        pickupAddr = pickupAddressLine + ", " + pickupCity + ", " + pickupState;
        // Defaults to one passenger when the key is absent.
        passengerNumber = ja.optInt("passengerNumber", 1);

        // Dispatch jobs always keep the composed pickupAddr and show "city, state" even when both
        // are empty, which gives ", "; the passengerLocation fallback applies only to the else
        // branch.
        if(isDispatch){
            isRoundTrip = ja.optBoolean("isRoundTrip", false);
            isPrepaid = ja.optBoolean("isPrepaid", false);
            // Reads the same keys as pickupCity and pickupState above, so the result matches those
            // locals.
            displayPickupAddr = String.format("%s, %s", ja.optString("pickupCity", ""), ja.optString("pickupState", ""));
        }
        else{
            // Falls back only when both the street line and the city are empty; a state alone does
            // not count, so line "", city "", state "IL" uses passengerLocation and drops the
            // state.
            if (pickupAddressLine.length() == 0 && pickupCity.length() == 0) {
                pickupAddr = ja.optString("passengerLocation", "");
                displayPickupAddr = pickupAddr;
            }
            else
                displayPickupAddr = String.format("%s, %s", ja.optString("pickupCity", ""), ja.optString("pickupState", ""));
        }

        // Same choice for the destination: free-text dropoffLocation when line and city are both
        // empty, else "line, city, state" without the zip.
        if (dropoffAddressLine.length() == 0 && dropoffCity.length() == 0) destAddr = ja.optString("dropoffLocation", "");
        else destAddr = dropoffAddressLine + ", " + dropoffCity + ", " + dropoffState;

        // Last fallback, so destAddr is never empty after construction; a composed address always
        // contains commas, so this fires only when dropoffLocation is also empty or missing.
        if (destAddr.length() == 0) destAddr = "Ask passenger";

        try {
            // Coordinates are taken only from an array of at least two entries; otherwise pickupLoc
            // stays (0.0, 0.0). A non-numeric entry throws after any earlier index has already
            // been written.
            if (ja.optJSONArray("passengerLoc") != null && ja.optJSONArray("passengerLoc").length() > 1) {
                pickupLoc[0] = ja.optJSONArray("passengerLoc").getDouble(0);
                pickupLoc[1] = ja.optJSONArray("passengerLoc").getDouble(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Times are kept as the server's strings with no parsing; each is empty when absent.
        orderTime = ja.optString("orderTime", "");
        pickupTime = ja.optString("pickupTime", "");
        arriveTime = ja.optString("arriveTime", "");
        // Amounts default to 0 when missing or not numeric.
        totalAmount = ja.optDouble("totalAmount", 0);
        driverPayout = ja.optDouble("driverPayout", 0);
        // Runs for dispatch and non-dispatch jobs alike, so this read decides isPrepaid.
        isPrepaid = ja.optBoolean("isPrepaid", false);

    }

    /**
     * Sends the status as its numeric code, with driverId and session as form parameters. The
     * outcome reaches onJSONResponseCallback only from the handler's onSuccess or onFailure, so
     * the callback must not be null. The local orderStatus field is not updated.
     */
    public void updateServer(final JobStatus status, String session, final OnJSONResponseCallback onJSONResponseCallback){

        // Send job status update
        RequestParams params = new RequestParams();
        params.put("driverId", Integer.toString(driverId));
        params.put("orderStatus", Integer.toString(status.getCode()));
        params.put("session", session);
        MyLog.d("Update Job",  Integer.toString(orderNo) + ", " + Integer.toString(driverId) + ", " +
                       Integer.toString(status.getCode()));
        // Example: orderNo 42 with PICKUP goes to api/jobStatus/42 with orderStatus 7, while
        // ACCEPTED instead goes to api/ehailDriverAccept/42 with orderStatus 2.
        String urlPath = "api/jobStatus/" + orderNo;
        if(status == JobStatus.ACCEPTED) urlPath = "api/ehailDriverAccept/" + orderNo;
        PriravexRestClient.put(urlPath, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only HTTP 200 counts as success; any other code that reaches onSuccess, such as
                // 201, is reported as false together with the body.
                if (statusCode == 200) {
                    onJSONResponseCallback.onJSONResponse(true, response);
                } else {
                    onJSONResponseCallback.onJSONResponse(false, response);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failures are reported as false with whatever error body the handler received;
                // the throwable is only printed, not passed to the callback.
                if (throwable != null) throwable.printStackTrace();
                onJSONResponseCallback.onJSONResponse(false, errorResponse);
            }
        });
    }

    /**
     * Overrides the value from JSON; updateServer reads the field at call time.
     */
    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public int getDriverId() {
        return driverId;
    }

    public int getOrderNo(){
        return orderNo;
    }

    /**
     * Boxes the primitive flag, so the result is never null.
     */
    public Boolean getIsDispatch(){
        return isDispatch;
    }

    public Boolean getIsScheduledJob(){ return isScheduledJob; }

    public int getOrderStatus(){
        return orderStatus;
    }

    public int getPassengerId(){
        return passengerId;
    }

    /**
     * Example: an empty vehicleName with vehicleType 3 returns "Eco Car"; a non-empty server name
     * is returned unchanged whatever the type.
     */
    public String getVehicleName(){
        return vehicleName.length() > 0 ? vehicleName : getCarTypeValue(vehicleType);
    }

    public int getVehicleType() {
        return vehicleType;
    }

    public String getPassengerName(){
        return passengerName;
    }

    public String getPassengerUserName(){
        return passengerUserName;
    }

    public String getPassengerPhone(){
        return passengerPhone;
    }

    public String getPassengerLocalPhone(){
        return passengerLocalPhone;
    }

    public String getPassengerCountryPhoneCode(){
        return passengerCountryPhoneCode;
    }

    public String getRecipientName(){
        return recipientName;
    }

    public String getRecipientPhone(){
        return recipientPhone;
    }

    /**
     * Replaces the value parsed from JSON; the local phone and country code fields are left as
     * they were.
     */
    public void setPassengerPhone(String passengerPhone) {
        this.passengerPhone = passengerPhone;
    }

    public String getPassengerPhoto(){
        return passengerPhoto;
    }

    public void setPassengerPhoto(String passengerPhoto) {
        this.passengerPhoto = passengerPhoto;
    }

    /**
     * Full form including the street line, unlike the short form from getDisplayPickupAddr.
     */
    public String getPickupAddr(){
        return pickupAddr;
    }

    public String getDisplayPickupAddr(){ return displayPickupAddr; }

    public String getPickupLandmark(){
        return pickupLandmark;
    }

    public String getInfo(){
        return info;
    }

    public String getAgencyAccount(){
        return agencyAccount;
    }

    public String getDestAddr(){
        return destAddr;
    }

    /**
     * Stores the value as given, bypassing the "Ask passenger" fallback, so an empty string is
     * kept.
     */
    public void setDestAddr(String destAddr) { this.destAddr = destAddr; }

    public boolean getIsRoundTrip() { return isRoundTrip; }

    public int getPassengerNumber() { return passengerNumber; }

    /**
     * Returns the stored array itself, so writes through it change this job.
     */
    public double[] getPickupLoc(){
        return pickupLoc;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public String getArriveTime() {
        return arriveTime;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getDriverPayout() {
        return driverPayout;
    }

    public boolean getIsPrepaid() {
        return isPrepaid;
    }

    public JSONArray getDepenents() { return depenents; }

    public JSONArray getWaypoints() { return waypoints; }
    /**
     * Maps a vehicle type code to a label using only its argument, no instance state. Codes with
     * no case, such as 19, 20, 94 to 119 or anything negative, get "Car", the same label as code
     * 8. Several labels repeat (1 and 40 are "SUV", 3 and 10 "Eco Car", 55 and 88 "Pickup Truck"),
     * so a label cannot be turned back into a unique code.
     */
    public String getCarTypeValue(int carType) {
        String carTypeValue;

        switch (carType) {
            case 0:
                carTypeValue = "Black Car";
                break;
            case 1:
                carTypeValue = "SUV";
                break;
            case 2:
                carTypeValue = "Wheelchair";
                break;
            case 3:
                carTypeValue = "Eco Car";
                break;
            case 4:
                carTypeValue = "Taxi Car";
                break;
            case 5:
                carTypeValue = "Taxi Van";
                break;
            case 6:
                carTypeValue = "Taxi Wheelchair";
                break;
            case 7:
                carTypeValue = "Executive SUV";
                break;
            case 8:
                carTypeValue = "Car";
                break;
            case 9:
                carTypeValue = "Minivan";
                break;
            case 10:
                carTypeValue = "Eco Car";
                break;
            case 11:
                carTypeValue = "Eco Plus";
                break;
            case 12:
                carTypeValue = "Lux Car";
                break;
            case 13:
                carTypeValue = "Lux Plus";
                break;
            case 14:
                carTypeValue = "Shuttle";
                break;
            case 15:
                carTypeValue = "Luxury Car";
                break;
            case 16:
                carTypeValue = "Transit Connect";
                break;
            case 17:
                carTypeValue = "E Series Van";
                break;
            case 18:
                carTypeValue = "Ambulent Van";
                break;
            case 21:
                carTypeValue = "Driver For Hire";
                break;
            case 22:
                carTypeValue = "SEDAN";
                break;
            case 23:
                carTypeValue = "VAN";
                break;
            case 24:
                carTypeValue = "LIMO";
                break;
            case 25:
                carTypeValue = "SUV HRLY";
                break;
            case 26:
                carTypeValue = "SEDAN HRLY";
                break;
            case 27:
                carTypeValue = "VAN HRLY";
                break;
            case 28:
                carTypeValue = "LIMO 8";
                break;
            case 29:
                carTypeValue = "LIMO 10";
                break;
            case 30:
                carTypeValue = "Airport Service";
                break;
            case 31:
                carTypeValue = "Personal Driver";
                break;
            case 32:
                carTypeValue = "Delivery Service";
                break;
            case 33:
                carTypeValue = "Delivery Bike";
                break;
            case 34:
                carTypeValue = "Delivery Car";
                break;
            case 35:
                carTypeValue = "Delivery Van";
                break;
            case 36:
                carTypeValue = "Delivery Truck";
                break;
            case 37:
                carTypeValue = "GoXL";
                break;
            case 38:
                carTypeValue = "VIP";
                break;
            case 39:
                carTypeValue = "Black";
                break;
            case 40:
                carTypeValue = "SUV";
                break;
            case 41:
                carTypeValue = "Tesla";
                break;
            case 42:
                carTypeValue = "Sprinter";
                break;
            case 43:
                carTypeValue = "Luxury";
                break;
            case 44:
                carTypeValue = "Party Bus";
                break;
            case 45:
                carTypeValue = "Move it";
                break;
            case 46:
                carTypeValue = "Gas Delivery";
                break;
            case 47:
                carTypeValue = "Bliz Car";
                break;
            case 48:
                carTypeValue = "Home Health";
                break;
            case 49:
                carTypeValue = "Nursing Assistant";
                break;
            case 50:
                carTypeValue = "Sitter";
                break;
            case 51:
                carTypeValue = "Water Taxi";
                break;
            case 52:
                carTypeValue = "Land Taxi";
                break;
            case 53:
                carTypeValue = "Swoop";
                break;
            case 54:
                carTypeValue = "Regular";
                break;
            case 55:
                carTypeValue = "Pickup Truck";
                break;
            case 56:
                carTypeValue = "Cargo Van";
                break;
            case 57:
                carTypeValue = "Cube Van";
                break;
            case 58:
                carTypeValue = "Small";
                break;
            case 59:
                carTypeValue = "Medium";
                break;
            case 60:
                carTypeValue = "Large";
                break;
            case 61:
                carTypeValue = "Ute";
                break;
            case 62:
                carTypeValue = "5 Ton Truck";
                break;
            case 63:
                carTypeValue = "8 Ton Truck";
                break;
            case 64:
                carTypeValue = "Car Pool";
                break;
            case 65:
                carTypeValue = "Street Ride";
                break;
            case 66:
                carTypeValue = "Central Park Ride 1";
                break;
            case 67:
                carTypeValue = "Central Park Ride 2";
                break;
            case 68:
                carTypeValue = "Air Conditioning";
                break;
            case 69:
                carTypeValue = "Electrical";
                break;
            case 70:
                carTypeValue = "Plumbing";
                break;
            case 71:
                carTypeValue = "Other";
                break;
            case 72:
                carTypeValue = "Towing";
                break;
            case 73:
                carTypeValue = "Jumpstart";
                break;
            case 74:
                carTypeValue = "Flat Tire";
                break;
            case 75:
                carTypeValue = "City Limits";
                break;
            case 76:
                carTypeValue = "Out of City";
                break;
            case 77:
                carTypeValue = "Club";
                break;
            case 78:
                carTypeValue = "Shuddle Reg";
                break;
            case 79:
                carTypeValue = "Shuddle XL";
                break;
            case 80:
                carTypeValue = "Vehicle";
                break;
            case 81:
                carTypeValue = "Eco Shuttle";
                break;
            case 82:
                carTypeValue = "Ride";
                break;
            case 83:
                carTypeValue = "RideXD";
                break;
            case 84:
                carTypeValue = "Task";
                break;
            case 85:
                carTypeValue = "TaskXD";
                break;
            case 86:
                carTypeValue = "Food Delivery";
                break;
            case 87:
                carTypeValue = "Courier Service";
                break;
            case 88:
                carTypeValue = "Pickup Truck";
                break;
            case 89:
                carTypeValue = "Dragon Service";
                break;
            case 90:
                carTypeValue = "RydeNow";
                break;
            case 91:
                carTypeValue = "MinivanNow";
                break;
            case 92:
                carTypeValue = "XLVanNow";
                break;
            case 93:
                carTypeValue = "Concierge";
                break;
            case 120:
                carTypeValue = "San Diego Airport Shuttle";
                break;
            case 121:
                carTypeValue = "Coronado Livery";
                break;
            case 122:
                carTypeValue = "Coronado Cab";
                break;
            case 123:
                carTypeValue = "LAX Airport Shuttle";
                break;
            case 124:
                carTypeValue = "Express Shuttle";
                break;
            case 125:
                carTypeValue = "'ExecCar'";
                break;
            // Unlisted codes, including the gaps between listed ones, fall through to this generic
            // label.
            default:
                carTypeValue = "Car";
                break;
        }
        return carTypeValue;
    }
}
