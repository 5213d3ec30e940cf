/*
 * Keeps a driver's login state, profile, vehicle, current job, fares and partner branding in one
 * private Android SharedPreferences file, behind typed getters and setters. The login methods
 * write many keys in a single batch. updateDriverInfo posts to /api/userInfo and, on a code-1
 * reply, feeds the data through updateLoginSession and saveVehicleInfo. Logout wipes the file
 * except the email, stops BackgroundLocationService and relaunches LoginActivity on a cleared
 * task. Doubles are stored as long bits, and several values (full name, vehicle name, plate, free
 * seats) are derived on read from stored strings and ints.
 */
package com.priravex.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.priravex.driver.location.BackgroundLocationService;
import com.priravex.driver.model.Job;
import com.priravex.driver.util.AsyncHttpMethod;
import com.priravex.driver.util.MyLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the private preferences file "Priravex". Every setter writes through the one shared
 * editor, so any apply() or commit() also saves whatever other puts are still pending on it.
 * Values read here return their stated defaults until first written and again after logout.
 */
public class SessionManager {
	// Shared Preferences
	SharedPreferences pref;
	// Editor for Shared preferences
	SharedPreferences.Editor editor;
	// Context
	Context _context;
	
	// Sharedpref file name
	private static final String PREF_NAME = "Priravex";
	
	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsLoggedIn";
	/**
	 * Flag set by setIsQuit; nothing in this class sets it back to false except the clear done at
	 * logout.
	 */
	private static final String IS_QUIT = "IsQuit";
	/**
	 * Written both by setStatusFlag and by storeJobInfo; both the setter and the getter log the
	 * value.
	 */
	private static final String STATUS_FLAG = "status";
	private static final String MESSAGE = "message";
	private static final String BTN_VISIBLE = "btnVisible";
	
	/**
	 * These keys are public so other classes can read or write the same preference entries
	 * directly.
	 */
	public static final String KEY_PARTNER = "partner";
	public static final String KEY_organizationId = "organizationId";
	public static final String KEY_organizationName = "organizationName";
	public static final String KEY_organizationPhoto = "organizationPhoto";
	public static final String KEY_userId = "userId";
	public static final String KEY_userRole = "userRole";
	public static final String KEY_firstName = "firstName";
	public static final String KEY_lastName = "lastName";
	public static final String KEY_NAME = "userName";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_photo = "photo";
	public static final String KEY_phone = "phone";
	public static final String KEY_localPhone = "localPhone";
	public static final String KEY_countryPhoneCode = "countryPhoneCode";
	public static final String KEY_vehiclePhone = "vehiclePhone";
	public static final String KEY_phoneType = "phoneType";
	public static final String KEY_driverLicenseNumber = "driverLicenseNumber";
	public static final String KEY_plan = "plan";
	/**
	 * Read with a default of true, so a driver with no stored value counts as on shift.
	 */
	public static final String KEY_shift = "onShift";
	public static final String KEY_channel = "channel";
	public static final String KEY_session = "session";
	public static final String KEY_token = "token";
	public static final String KEY_vehicleId = "vehicleId";
	private static final String KEY_vehicleType = "vehicleType";
	private static final String KEY_vehicleTypeName = "vehicleTypeName";
	private static final String KEY_vehiclePhoto = "vehiclePhoto";
	private static final String KEY_vehicleInfo = "vehicleInfo";
	/**
	 * Written by setOrderNo and by storeJobInfo.
	 */
	public static final String KEY_orderNo = "orderNO";
	public static final String KEY_currentOrderNo = "currentOrderNO";
	/**
	 * Holds either the comma list from setOrderQueue or the JSON array text passed to the login
	 * methods, so readers must accept both forms.
	 */
	public static final String KEY_orderQueue = "orderQueue";
	public static final String KEY_maxPassengers = "maxPassengers";
	public static final String KEY_currentPassengers = "currentPassengers";
	public static final String KEY_orderStatus = "orderStatus";
	public static final String KEY_txtStatus = "txtStatus";
	public static final String KEY_txtDetail = "txtDetail";
	public static final String KEY_arrivePickupTime = "arrivePickupTime";
	public static final String KEY_pickupLat = "pickupLat";
	public static final String KEY_pickupLon = "pickupLon";
	public static final String KEY_pickupAddr = "pickupAddr";
	public static final String KEY_seats = "seats";
	public static final String KEY_dropoffLat = "dropoffLat";
	public static final String KEY_dropoffLon = "dropoffLon";
	public static final String KEY_dropoffAddr = "dropoffAddr";
	public static final String KEY_driverCashBucket = "driverCashBucket";
	private static final String KEY_baseAmount = "baseAmount";
	private static final String KEY_tipAmount = "tipAmount";
	private static final String KEY_promotionAmount = "promotionAmount";
	private static final String KEY_totalAmount = "totalAmount";
	private static final String KEY_passengerId = "passengerId";
	private static final String KEY_passengerEmail = "passengerEmail";
	private static final String KEY_hasOngoingMessage = "hasOngoingMessage";
    /**
     * Stored only through setGCMRegId and removed by the logout clear.
     */
    private static final String KEY_GCMRegId = "gcmRegId";

	/**
	 * Branding keys written together by savePartner; after logout they are gone and the getters
	 * fall back to their defaults.
	 */
	private static final String KEY_driverAppName = "driverAppName";
	private static final String KEY_driverAppTitle = "driverAppTitle";
	private static final String KEY_contactUrl = "contactUrl";
	private static final String KEY_termsUrl = "termsUrl";
	private static final String KEY_privacyUrl = "privacyUrl";
	private static final String KEY_facebookUrl = "facebookUrl";
	private static final String KEY_twitterUrl = "twitterUrl";
	private static final String KEY_stripeTestKey = "stripeTestKey";
	private static final String KEY_stripeLiveKey = "stripeLiveKey";
	private static final String KEY_tripsUrl = "tripsUrl";
	private static final String KEY_driverSignupUrl = "driverSignupUrl";
	private static final String KEY_forgotPasswordUrl = "forgotPasswordUrl";
	private static final String KEY_copyright = "copyright";

	
 	// Constructor
	public SessionManager(Context context){
		this._context = context;
    	// PRIVATE_MODE is declared below but is an instance field initializer, so it has already
    	// run and holds 0 before this constructor body reads it.
    	pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
    	// One editor is taken here and reused by every method, so puts from different methods land
    	// in the same pending batch.
    	editor = pref.edit();
	}
	
	/**
	 * 0 is the value of Context.MODE_PRIVATE, making the file readable only by this app.
	 */
	int PRIVATE_MODE = 0;

	/**
	 * Sets only the login flag, name and email; every other key keeps whatever it held before.
	 */
	public void createLoginSession(String name, String email) {
		// Storing login value as TRUE 
		editor.putBoolean(IS_LOGIN, true);
		
		// Storing name in pref
		editor.putString(KEY_NAME, name);
		
		// Storing email in pref
		editor.putString(KEY_EMAIL, email);
 
		// commit changes
		editor.apply();
	}

	/**
	 * vehicleTypeName must not be null, because its length() is called below. This overload also
	 * stores partner, session, localPhone and countryPhoneCode, which updateLoginSession leaves
	 * untouched.
	 */
	public void createLoginSession(String partner, String name, String email, int organizationId, String organizationName,
							String organizationPhoto, int userId, String userRole, String firstName,
							String lastName, String photo, String phone, String localPhone, String countryPhoneCode, String vehiclePhone,
							String phoneType, String driverLicenseNumber, String plan, String channel, String session,
							int vehicleId, int vehicleType, String vehiclePhoto, String vehicleTypeName
							, String orderQueue, int maxPassengers, int currentPassengers) {
		// Storing login value as TRUE
		editor.putBoolean(IS_LOGIN, true);

		// Storing user data in pref
		editor.putString(KEY_PARTNER, partner);
		editor.putString(KEY_NAME, name);
		editor.putString(KEY_EMAIL, email);

		editor.putInt(KEY_organizationId, organizationId);
		editor.putString(KEY_organizationName, organizationName);
		editor.putString(KEY_organizationPhoto, organizationPhoto);
		editor.putInt(KEY_userId, userId);
		editor.putString(KEY_userRole, userRole);
		editor.putString(KEY_firstName, firstName);
		editor.putString(KEY_lastName, lastName);
		editor.putString(KEY_photo, photo);
		editor.putString(KEY_phone, phone);
		editor.putString(KEY_localPhone, localPhone);
		editor.putString(KEY_countryPhoneCode, countryPhoneCode);
		editor.putString(KEY_vehiclePhone, vehiclePhone);
		editor.putString(KEY_phoneType, phoneType);
		editor.putString(KEY_driverLicenseNumber, driverLicenseNumber);
		editor.putString(KEY_plan, plan);
		editor.putString(KEY_channel, channel);
		editor.putString(KEY_session, session);
		editor.putInt(KEY_vehicleId, vehicleId);
		editor.putInt(KEY_vehicleType, vehicleType);
		editor.putString(KEY_vehiclePhoto, vehiclePhoto);
		editor.putString(KEY_orderQueue, orderQueue);
		editor.putInt(KEY_maxPassengers, maxPassengers);
		editor.putInt(KEY_currentPassengers, currentPassengers);

		// The server's type name is stored; when it sends an empty one, a name is derived from the
		// numeric vehicleType through Job.
		if (vehicleTypeName.length() == 0){
			Job job = new Job();
			String s = job.getCarTypeValue(vehicleType);
			editor.putString(KEY_vehicleTypeName, s);
		}
		else {
			editor.putString(KEY_vehicleTypeName, vehicleTypeName);
		}

		MyLog.d("createLoginSession channel:", channel);

		// commit changes
		editor.apply();
	}

	/**
	 * Refreshes profile and vehicle keys without touching the login flag, partner, name, session,
	 * localPhone or countryPhoneCode. The channel argument is not written, so KEY_channel keeps
	 * the value from createLoginSession. vehicleTypeName must be non-null.
	 */
	public void updateLoginSession(String email, int organizationId, String organizationName,
						String organizationPhoto, int userId, String userRole, String firstName,
						String lastName, String photo, String phone, String vehiclePhone,
						String phoneType, String driverLicenseNumber, String plan, String channel,
						int vehicleId, int vehicleType, String vehiclePhoto, String vehicleTypeName
						, String orderQueue, int maxPassengers, int currentPassengers) {

		editor.putString(KEY_EMAIL, email);

		editor.putInt(KEY_organizationId, organizationId);
		editor.putString(KEY_organizationName, organizationName);
		editor.putString(KEY_organizationPhoto, organizationPhoto);
		editor.putInt(KEY_userId, userId);
		editor.putString(KEY_userRole, userRole);
		editor.putString(KEY_firstName, firstName);
		editor.putString(KEY_lastName, lastName);
		editor.putString(KEY_photo, photo);
		editor.putString(KEY_phone, phone);
		editor.putString(KEY_vehiclePhone, vehiclePhone);
		editor.putString(KEY_phoneType, phoneType);
		editor.putString(KEY_driverLicenseNumber, driverLicenseNumber);
		editor.putString(KEY_plan, plan);
		editor.putInt(KEY_vehicleId, vehicleId);
		editor.putInt(KEY_vehicleType, vehicleType);
		editor.putString(KEY_vehiclePhoto, vehiclePhoto);
		editor.putString(KEY_orderQueue, orderQueue);
		editor.putInt(KEY_maxPassengers, maxPassengers);
		editor.putInt(KEY_currentPassengers, currentPassengers);

		// Same fallback as createLoginSession: an empty type name is replaced by the name Job
		// gives for the numeric type.
		if (vehicleTypeName.length() == 0){
			Job job = new Job();
			String s = job.getCarTypeValue(vehicleType);
			editor.putString(KEY_vehicleTypeName, s);
		}
		else {
			editor.putString(KEY_vehicleTypeName, vehicleTypeName);
		}

		// commit changes
		editor.apply();
	}

	/**
	 * Only launches the login screen; no stored preference is cleared here, so isLoggedIn() still
	 * reads true afterward unless something else changes it.
	 */
	public void startLogin(){
		// Start login activity
        Intent i = new Intent(_context, LoginActivity.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required when _context is not an Activity. CLEAR_TOP removes activities
        // stacked above an existing LoginActivity instance.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		MyLog.d("SessionManager", "Start login activity");

        // Staring Login Activity
        _context.startActivity(i);

	}
	/**
	 * Get stored session data
	 * */
	public HashMap<String, String> getUserDetails(){
		// Values are null when never stored, unlike the individual getters, which default to "".
		HashMap<String, String> user = new HashMap<String, String>();
		// user name
		user.put(KEY_NAME, pref.getString(KEY_NAME, null));
		
		// user email id
		user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
		
		// return user
		return user;
	}

	/**
     * Quick check for login
     * **/
    // Get Login State
    public boolean isLoggedIn(){
    	// False until a createLoginSession overload runs, and again after the logout clear.
    	return pref.getBoolean(IS_LOGIN, false);
    }

	public void onLogoutSuccess(Context context) {
		// Same logout flow with an empty message.
		onLogoutSuccess(context, "");

	}

	public void onLogoutSuccess(Context context, String msg) {
		// Read before the clear, because clear() would remove it.
		String email = getEmail();

		// Clear everything but keep the email
		editor.clear();
		// Everything else is removed, including partner branding, token, GCM id, shift and job
		// data. Afterwards getShift() reads true and getPartner() reads "priravex".
		editor.apply();

		// The clear has already been applied, so this second batch puts the email back, and
		// getEmail() still returns it after logout.
		editor.putString(KEY_EMAIL, email);
		editor.apply();

		// The service is stopped through the passed context, while the login screen below is
		// started through the constructor's _context.
		Intent mServiceIntent = new Intent(context, BackgroundLocationService.class);
		context.stopService(mServiceIntent);

		MyLog.d("logout", "333a");

		// Login Activity
		Intent i = new Intent(_context, LoginActivity.class);
		// CLEAR_TASK together with NEW_TASK drops the whole back stack, so Back cannot return to
		// the logged-in screens.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// The message travels as the "msg" extra. It is empty when the one-argument overload was
		// used.
		i.putExtra("msg", msg);

		// Staring Login Activity
		_context.startActivity(i);
	}

	/**
	 * Stops the location service, waits, then starts it again. SystemClock.sleep blocks the
	 * calling thread for the full 4000 ms, so the caller's thread stalls that long.
	 */
	public void onRestartGPS(Context context, String title){
		MyLog.d("Restart GPS", "111");
		Intent mServiceIntent = new Intent(context, BackgroundLocationService.class);
		context.stopService(mServiceIntent);

		SystemClock.sleep(4000);
		context.startService(mServiceIntent);
	}
	/**
     * create shift
     * **/
	public void setShift(Boolean shift){
    	// commit() writes synchronously and returns only after the file is saved, unlike the
    	// apply() used elsewhere. A null Boolean would throw when unboxed for putBoolean.
    	editor.putBoolean(KEY_shift, shift);
    	editor.commit();
    	
    }
	public boolean getShift(){
		// Defaults to true, so a fresh install or a just-logged-out driver reads as on shift.
		return pref.getBoolean(KEY_shift, true);
	}
	
	public void setIsQuit(){
		editor.putBoolean(IS_QUIT, true);		
   	 	// commit changes
   	 	editor.apply();
	}
	
	public String getPartner(){
		// Returns the fixed default when no partner was stored, including after logout.
		return pref.getString(KEY_PARTNER, "priravex");
	}
	
	
	public String getPhone(){
		return pref.getString(KEY_phone, "");
	}
	
	public String getLocalPhone(){
		return pref.getString(KEY_localPhone, "");
	}
	
	public String getCountryPhoneCode(){
		return pref.getString(KEY_countryPhoneCode, "");
	}
	
	
	/**
	 * Returns the name given to createLoginSession, which is separate from the first and last
	 * names that getName joins.
	 */
	public String getUserName(){
		return pref.getString(KEY_NAME, "");
	}
	
	public boolean getIsQuit(){
		return pref.getBoolean(IS_QUIT, false);
	}
	
    
    
    /**
     * Also written by storeJobInfo; the last writer wins.
     */
    public void setStatusFlag(int status){

		MyLog.d("Driver", "setStatusFlag-" + status);

    	editor.putInt(STATUS_FLAG, status);
    	editor.apply();
    }

    public int getStatusFlag(){
    	// Unset reads as 0.
    	int status = pref.getInt(STATUS_FLAG, 0); // getting value
		MyLog.d("Driver", "getStatusFlag-" + status);
    	return status;
    }

    public void setPickupAddr(String pickupAddr){
    	editor.putString(KEY_pickupAddr, pickupAddr);
    	editor.apply();

    }

    public String getPickupAddr(){
    	return pref.getString(KEY_pickupAddr, "");
    }
    
    /**
     * SharedPreferences has no double type, so the exact IEEE bits are stored as a long and
     * restored losslessly. For example, 1.0 is stored as 0x3FF0000000000000.
     */
    public void setPickupLat(double lat) {
		// Save order start latitude in preferences
		editor.putLong(KEY_pickupLat, Double.doubleToLongBits(lat));
			
		// Commit changes
		editor.apply();
	}
    
    /**
     * An unset key gives long 0, whose bits decode to 0.0, so "no pickup" and a real 0.0
     * coordinate look the same.
     */
    public double getpickupLat()
	{
		// Return order start latitude from preferences
		return Double.longBitsToDouble(pref.getLong( KEY_pickupLat, 0));
	}
    
    public void setPickupLon(double lon) {
		// Save order start longitude in preferences
		editor.putLong(KEY_pickupLon, Double.doubleToLongBits(lon));
			
		// Commit changes
		editor.apply();
	}
    
    public double getPickupLon(){
		// Return order start longitude from preferences
		return Double.longBitsToDouble(pref.getLong( KEY_pickupLon, 0));
	}
    
    /**
     * The dropoff address and coordinates are only written through these setters; storeJobInfo
     * does not touch them.
     */
    public void setDropoffAddr(String dropoffAddr){
    	editor.putString(KEY_dropoffAddr, dropoffAddr);
    	editor.apply();
    }

    public String getDropoffAddr(){
    	return pref.getString(KEY_dropoffAddr, "");
    }
    
    
    /**
     * Same long-bits encoding as the pickup coordinates.
     */
    public void setDropoffLat(double lat) {
		// Save dropoff latitude in preferences
		editor.putLong(KEY_dropoffLat, Double.doubleToLongBits(lat));
			
		// Commit changes
		editor.apply();
		
	}
    
    
    /**
     * Reads 0.0 when unset.
     */
    public double getDropoffLat(){
		// Return dropoff latitude from preferences
		return Double.longBitsToDouble(pref.getLong( KEY_dropoffLat, 0));
	}
    
    public void setDropoffLon(double lon) {
		// Save dropoff longitude in preferences
		editor.putLong(KEY_dropoffLon, Double.doubleToLongBits(lon));
			
		// Commit changes
		editor.apply();
	}
    
    
    public double getDropoffLon(){
		// Return dropoff longitude from preferences
		return Double.longBitsToDouble(pref.getLong( KEY_dropoffLon, 0));
	}
    
    /**
     * Reads "" until setToken runs, and again after logout.
     */
    public String getToken(){
		return pref.getString(KEY_token, "");
	}
    
    public void setToken(String token){
		editor.putString(KEY_token, token);
    	editor.apply();
	}
    
	  
    public void setMessage(String message){
    	editor.putString(MESSAGE, message);
    	editor.apply();
    }
    
    public String getMessage(){
    	return pref.getString(MESSAGE, "");
    }
    
    /**
     * Defaults to false when unset.
     */
    public void setBtnVisible(boolean isVisible){
    	editor.putBoolean(BTN_VISIBLE, isVisible);
    	editor.apply();
    	
    }
    
    public boolean getBtnVisible(){
    	return pref.getBoolean(BTN_VISIBLE, false);
    }

	/**
	 * Reads 0 when unset or after logout.
	 */
	public int getOrganizationId(){
		return pref.getInt(KEY_organizationId, 0);
	}

	public String getOrganizationName(){
		return pref.getString(KEY_organizationName, "");
	}

	/**
	 * Joins with a single space even when parts are empty: with both names unset this returns " ",
	 * and with only "Ann" stored it returns "Ann ".
	 */
	public String getName(){
		String fName = pref.getString(KEY_firstName, "");
		String lName = pref.getString(KEY_lastName, "");

		String name = fName + " " + lName;
		return name;
	}

	public String getFirstName(){
		return pref.getString(KEY_firstName, "");
	}

	public String getLastName(){
		return pref.getString(KEY_lastName, "");
	}

	/**
	 * Survives logout, because onLogoutSuccess writes it back after the clear.
	 */
	public String getEmail(){
		return pref.getString(KEY_EMAIL, "");
	}

	public int getUserId(){
		return pref.getInt(KEY_userId, 0);
	}

	/**
	 * Reads the same key as getDriverChannel.
	 */
	public String getChannel(){
		return pref.getString(KEY_channel, "");
	}

	public String getSession(){
		return pref.getString(KEY_session, "");
	}

	/**
	 * Stored as "make model year, plate". For example, "Toyota", "Prius", "2015", "AB123" becomes
	 * "Toyota Prius 2015, AB123", which getVehicleName and getLicensePlate later split apart.
	 */
	public void saveVehicleInfo(String vehMake, String vehModel, String vehYear, String licensePlate){
		String vInfo = vehMake + " " + vehModel + " " + vehYear + ", " + licensePlate;
		editor.putString(KEY_vehicleInfo, vInfo);
		// commit changes
		editor.apply();
	}

	public String getVehicleInfo(){
		return pref.getString(KEY_vehicleInfo, "");
	}


	public int getVehicleId(){
		return pref.getInt(KEY_vehicleId, 0);
	}

	/**
	 * Written by both login methods and by setVehicleType; unset reads 0.
	 */
	public int getVehicleType(){
		return pref.getInt(KEY_vehicleType, 0);
	}

	public void setVehicleType(int vType){
		editor.putInt(KEY_vehicleType, vType);
		editor.apply();
	}

	public String getVehicleTypeName(){
		return pref.getString(KEY_vehicleTypeName, "");
	}

	/**
	 * Takes the first two space-separated tokens of the vehicle info and appends the type name.
	 * "Toyota Prius 2015, AB123" with type "Sedan" gives "Toyota Prius | Sedan". A make containing
	 * a space cuts the model off. Empty info gives " | Sedan".
	 */
	public String getVehicleName(){
		String vInfo = getVehicleInfo();
		String vName = vInfo;

		if(vInfo.length() > 0){
			String[] strArray = vInfo.split(" ");

			// With fewer than two tokens the whole info string is kept unchanged.
			if (strArray.length >= 2){
				vName = strArray[0] + " " + strArray[1];
			}
		}

		vName = vName + " | " + getVehicleTypeName();
		return vName;
	}

	/**
	 * Splits on ", " and returns the second piece: "Toyota Prius 2015, AB123" gives "AB123". If
	 * there is no ", " or the info is empty, the result is "". A plate that itself contains ", "
	 * comes back truncated at that point.
	 */
	public String getLicensePlate(){
		String vInfo = getVehicleInfo();
		String plate = "";

		if(vInfo.length() > 0){
			String[] strArray = vInfo.split(", ");

			int len =strArray.length;
			if (len > 1){
				return strArray[1];
			}
		}

		return plate;
	}


	/**
	 * Uses a synchronous commit(), unlike setCurrentOrderNo, which uses apply().
	 */
	public void setOrderNo(int orderNo){
		editor.putInt(KEY_orderNo, orderNo);
		editor.commit();
	}

	public int getOrderNo(){
		return pref.getInt(KEY_orderNo, 0);
	}

	/**
	 * Kept under a key separate from KEY_orderNo; each has its own setter.
	 */
	public void setCurrentOrderNo(int currentOrderNo){
		editor.putInt(KEY_currentOrderNo, currentOrderNo);
		editor.apply();
	}

	public int getCurrentOrderNo(){
		return pref.getInt(KEY_currentOrderNo, 0);
	}


    /**
     * Writes each number followed by a comma, so {12, 15} becomes "12,15," and an empty array
     * becomes "". This replaces any JSON array text the login methods stored under the same key.
     */
    public void setOrderQueue(int[] orderQueue){
		StringBuilder orderNoList = new StringBuilder();
		for (int i = 0; i < orderQueue.length; i++){
			orderNoList.append(orderQueue[i]);
			orderNoList.append(",");
		}

		editor.putString(KEY_orderQueue, orderNoList.toString());
    	editor.apply();
    }

    /**
     * Returns whatever form was last written: "12,15," from setOrderQueue or "[12,15]" from the
     * login path.
     */
    public String getOrderNoQueue(){
    	return pref.getString(KEY_orderQueue, "");
    }

    public void setMaxPassengers(int maxPassengers){
    	editor.putInt(KEY_maxPassengers, maxPassengers);
    	editor.apply();
    }

    public int getMaxPassengers(){
    	return pref.getInt(KEY_maxPassengers, 0);
    }

    public void setCurrentPassengers(int currentPassengers){
    	editor.putInt(KEY_currentPassengers, currentPassengers);
    	editor.apply();
    }

    public int getCurrentPassengers(){
    	return pref.getInt(KEY_currentPassengers, 0);
    }

    /**
     * Free seats are the maximum minus the current passengers, clamped at zero. For example, max 4
     * and current 1 give 3, while max 4 and current 5 give 0. With both unset the result is 0.
     */
    public int getSeats(){
    	int maxPassengers = getMaxPassengers();
	    int currentPassengers = getCurrentPassengers();

	    MyLog.d("maxPassengers " , maxPassengers + " ");
	    MyLog.d("currentPassengers " , currentPassengers + " ");

	    int seats = maxPassengers - currentPassengers;

		if (seats <= 0){
	    	seats = 0;
	    }

    	return seats;
    }

    public void setOrderStatus(int orderStatus){
    	editor.putInt(KEY_orderStatus, orderStatus);
    	editor.apply();
    }

    public int getOrderStatus(){
    	return pref.getInt(KEY_orderStatus, 0);
    }

    public void setTxtStatus(String txtStatus){
    	editor.putString(KEY_txtStatus, txtStatus);
    	editor.apply();
    }
    
    public String getTxtStatus(){
    	return pref.getString(KEY_txtStatus, "");
    }

    public void setTxtDetail(String txtDetail){
    	editor.putString(KEY_txtDetail, txtDetail);
    	editor.apply();
    }
    
    public String getTxtDetail(){
    	return pref.getString(KEY_txtDetail, "");
    }

    public void setArrivePickupTime(int arrivePickupTime){
    	editor.putInt(KEY_arrivePickupTime, arrivePickupTime);
    	editor.apply();
    }
    
    public int getArrivePickupTime(){
    	return pref.getInt(KEY_arrivePickupTime, 0);
    }
    
    
    /**
     * Same stored value as getChannel.
     */
    public String getDriverChannel(){
    	
    	return pref.getString(KEY_channel, "");
    }

    /**
     * Money values are stored as floats and read as 0 when unset.
     */
    public float getDriverCashBucket(){  	
    	return pref.getFloat(KEY_driverCashBucket, 0);
    }
    
    public void setDriverCashBucket(float driverCashBucket){  	
    	editor.putFloat(KEY_driverCashBucket, driverCashBucket);
    	editor.apply();
    }

    public float getBaseAmount(){  	
    	return pref.getFloat(KEY_baseAmount, 0);
    }
    
    public void setBaseAmount(float baseAmount){
    	editor.putFloat(KEY_baseAmount, baseAmount);
    	editor.apply();
    }
        

    /**
     * The stored float is widened to double, so float rounding shows: 0.1f reads back as about
     * 0.10000000149011612.
     */
    public double getTipAmount(){  	
    	return pref.getFloat(KEY_tipAmount, 0);
    }
    
    public void setTipAmount(float tipAmount){
    	editor.putFloat(KEY_tipAmount, tipAmount);
    	editor.apply();
    }
    
    public float getPromotionAmount(){  	
    	return pref.getFloat(KEY_promotionAmount, 0);
    }
    
    public void setPromotionAmount(float promotionAmount){
    	editor.putFloat(KEY_promotionAmount, promotionAmount);
    	editor.apply();
    }
    
    public float getTotalAmount(){
    	return pref.getFloat(KEY_totalAmount, 0);	
    }
    
    public void setTotalAmount(float totalAmount){    
    	editor.putFloat(KEY_totalAmount, totalAmount);
    	editor.apply();
    }
    
    public int getPassengerId(){
    	return pref.getInt(KEY_passengerId, 0);
    }
    
    public void setPassengerId(int passengerId){
    	editor.putInt(KEY_passengerId, passengerId);
    	editor.apply();
    }
    
    public String getPassengerEmail(){
    	return pref.getString(KEY_passengerEmail, "");
    }
    
    public void setPassengerEmail(String passengerEmail){
    	editor.putString(KEY_passengerEmail, passengerEmail);
    	editor.apply();
    }
    
    public void setHasOngoingMessage(boolean hasOngoingMessage){
    	editor.putBoolean(KEY_hasOngoingMessage, hasOngoingMessage);
    	editor.apply();
    	
    }
    
    public boolean getHasOngoingMessage(){
    	return pref.getBoolean(KEY_hasOngoingMessage, false);
    }

	 /**
	  * Reads "" until setGCMRegId runs, and again after logout, since the clear removes it.
	  */
	 public String getGCMRegId(){
	    	return pref.getString(KEY_GCMRegId, "");
	    }
	    
	    public void setGCMRegId(String gcmRegId){
	    	editor.putString(KEY_GCMRegId, gcmRegId);
	    	editor.apply();
	    }

    /**
     * Saves the job snapshot in one apply. Note that the longitude parameter comes before
     * latitude. Dropoff fields, addresses, the current order number and passenger data are not
     * touched.
     */
    public void storeJobInfo(int orderNO, int orderStatus, double pickupLon, double pickupLat, int arrivePickupTime, int statusFlag, String message){
    	editor.putInt(KEY_orderNo, orderNO);
    	editor.putInt(KEY_orderStatus, orderStatus);
    	editor.putLong(KEY_pickupLon, Double.doubleToLongBits(pickupLon));
    	editor.putLong(KEY_pickupLat, Double.doubleToLongBits(pickupLat));
    	
    	editor.putInt(KEY_arrivePickupTime, arrivePickupTime);

    	editor.putInt(STATUS_FLAG, statusFlag);
    	editor.putString(MESSAGE, message);
    
    	editor.apply();
    }
    
	/**
	 * Posts the user name and session to /api/userInfo and, if the reply succeeds, rewrites the
	 * stored profile. Nothing is stored until the reply arrives, and a failed or malformed reply
	 * leaves every key unchanged.
	 */
	public void updateDriverInfo(String userName, String session) {

    	JSONObject jsonObjectReq = new JSONObject();

        try {
        	jsonObjectReq.put("userName", userName);
        	jsonObjectReq.put("session", session);
        } catch (JSONException e) {
        	// If building the body fails, no request is sent.
        	return;
        }

        // AsyncHttpMethod receives the method, the path and the JSON body, in that order.
        String[] params = new String[3];
        params[0] = "POST";
        params[1] = "/api/userInfo";
        params[2] = jsonObjectReq.toString();
        
        AsyncHttpMethod.TaskListener taskListener = new AsyncHttpMethod.TaskListener() {

			@Override
			public void onFinished(String result) {
				// A null result, unparseable text, a code other than 1 or a missing data object
				// all end here without writing anything.
				if (result == null){
					return;
	            }
				
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(result);
				} catch (JSONException e) {

				}
				
				if(jsonObject == null){
					return;
				}
				
				// A missing code reads as -1, which fails the success check.
				int code = jsonObject.optInt("code", -1);
				JSONObject jsonData = jsonObject.optJSONObject("data");

				if(code == 1 && jsonData != null){
					String userEmail = jsonData.optString("userEmail", "");
					int organizationId = jsonData.optInt("organizationId", 0);
					String organizationName = jsonData.optString("organizationName", "");
					String organizationPhoto = jsonData.optString("organizationPhoto", "");
					int userId = jsonData.optInt("userId", 0);
					String userRole = jsonData.optString("userRole", "");
					String firstName = jsonData.optString("firstName", "");
					String lastName = jsonData.optString("lastName", "");
					int status = jsonData.optInt("status", 0);
					String photo = jsonData.optString("photo", "");
					String phone = jsonData.optString("phone", "");
					String vehiclePhone = jsonData.optString("vehiclePhone", "");
					String phoneType = jsonData.optString("phoneType", "");
					String driverLicenseNumber = jsonData.optString("driverLicenseNumber", "");
					String plan = jsonData.optString("plan", "");
					String channel = jsonData.optString("channel", "");
					String session = jsonData.optString("session", "");
					int vehicleId = jsonData.optInt("vehicleId", 0);
					int vehicleType = jsonData.optInt("vehicleType",0);
					String make =  jsonData.optString("make", "");
					String model =  jsonData.optString("model", "");
					String year =  jsonData.optString("year",  "");
					String licensePlate =  jsonData.optString("licensePlate",  "");
					int doors =  jsonData.optInt("doors", 2);
					// A missing maxPassengers reads as 2, not 0, which changes what getSeats
					// reports.
					int maxPassengers = jsonData.optInt("maxPassengers", 2);
					int currentPassengers = jsonData.optInt("currentPassengers", 0);
					String vehiclePhoto =  jsonData.optString("vehiclePhoto",  "");
					String vehicleTypeName =  jsonData.optString("vehicleTypeName",  "");

					// The queue is stored as JSON array text such as "[101,102]". If the array is
					// absent, "" is stored, overwriting the previous queue.
					JSONArray jobQueue = jsonData.optJSONArray("jobQueue");
					String orderQueue = "";

					if (jobQueue != null){
						orderQueue = jobQueue.toString();
					}

					// Fields missing from the reply arrive as "" or 0 and overwrite the stored
					// values, because updateLoginSession puts every key it receives.
					updateLoginSession(userEmail, organizationId, organizationName,
										organizationPhoto, userId, userRole, firstName,
										 lastName,  photo, phone, vehiclePhone,
										 phoneType, driverLicenseNumber, plan, channel,
										 vehicleId, vehicleType, vehiclePhoto, vehicleTypeName
										, orderQueue, maxPassengers, currentPassengers);

					// A second apply follows, so the vehicle info is saved in its own batch after
					// the profile.
					saveVehicleInfo( make, model, year, licensePlate);
					return;
				}
			}
        };
        
        AsyncHttpMethod task = new AsyncHttpMethod(taskListener);
        task.execute(params);
    }



	/**
	 * All thirteen branding values are written in one batch; they are removed again by the logout
	 * clear.
	 */
	public void savePartner(String driverAppName, String driverAppTitle, String contactUrl, String termsUrl,
									String privacyUrl, String facebookUrl, String twitterUrl,  String stripeTestKey, String stripeLiveKey,  String tripsUrl,
									String driverSignupUrl,  String forgotPasswordUrl,  String copyright){

		editor.putString(KEY_driverAppName, driverAppName);
		editor.putString(KEY_driverAppTitle, driverAppTitle);
		editor.putString(KEY_contactUrl, contactUrl);
		editor.putString(KEY_termsUrl, termsUrl);
		editor.putString(KEY_privacyUrl, privacyUrl);
		editor.putString(KEY_facebookUrl, facebookUrl);
		editor.putString(KEY_twitterUrl, twitterUrl);
		editor.putString(KEY_stripeTestKey, stripeTestKey);
		editor.putString(KEY_stripeLiveKey, stripeLiveKey);
		editor.putString(KEY_tripsUrl, tripsUrl);
		editor.putString(KEY_driverSignupUrl, driverSignupUrl);
		editor.putString(KEY_forgotPasswordUrl, forgotPasswordUrl);
		editor.putString(KEY_copyright, copyright);
		editor.apply();

	}
	public String getDriverAppName(){
		// Falls back to "Driver App" when no partner branding is stored.
		return pref.getString(KEY_driverAppName, "Driver App");
	}

	public String getDriverAppTitle(){
		return pref.getString(KEY_driverAppTitle, "Driver App");
	}

	public String getContactUrl(){
		return pref.getString(KEY_contactUrl, "");
	}

	public String getTermsUrl(){
		return pref.getString(KEY_termsUrl, "");
	}

	public String getPrivacyUrl(){
		return pref.getString(KEY_privacyUrl, "");
	}

	public String getFacebookUrl(){
		return pref.getString(KEY_facebookUrl, "");
	}

	public String getTwitterUrl(){
		return pref.getString(KEY_twitterUrl, "");
	}

	public String getStripeTestKey(){
		return pref.getString(KEY_stripeTestKey, "");
	}

	public String getStripeLiveKey(){
		return pref.getString(KEY_stripeLiveKey, "");
	}

	public String getTripsUrl(){
		return pref.getString(KEY_tripsUrl, "");
	}

	public String getDriverSignupUrl(){
		return pref.getString(KEY_driverSignupUrl, "");
	}

	public String getForgotPasswordUrl(){
		return pref.getString(KEY_forgotPasswordUrl, "");
	}

	public String getCopyright(){
		return pref.getString(KEY_copyright, "");
	}
	/**
	 * A fixed constant that is not read from preferences, so it is the same for every session and
	 * survives logout.
	 */
	public String getPublishChannel(){
		return "a4c5d2c9-dba0-4e7b-8223-fb4f44824e13";
	}
}
