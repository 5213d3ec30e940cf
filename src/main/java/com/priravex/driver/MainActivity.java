/*
 * Runs the driver's main screen: it shows the driver's position on a Mapbox map, carries the
 * current job through its status steps and exchanges job data with the server over Volley and an
 * async HTTP client. Job state lives in SessionManager. refreshPage reads the order number, status
 * and stored job message from it, then takes one of three paths: it renders the job through
 * messageHandler, or polls /api/getJobByDriver every two seconds while a job number exists without
 * a message, or clears the display when there is no job. The action button moves the status
 * through ACCEPTED, STARTED, PICKUP and ONBOARD with one PUT per step, and writes the new status
 * to the session only after the server answers. The ONBOARD step ends in loadFares, which posts
 * the fare, marks the job ARRIVED and opens a fare screen. Positions arrive from the fused
 * location client and from local broadcasts with action "locationUpdate", and each one is handed
 * to displayLocationOnMap.
 */
package com.priravex.driver;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.SupportMapFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.priravex.driver.location.BackgroundLocationService;
import com.priravex.driver.model.Job;
import com.priravex.driver.model.JobStatus;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also the callback target for the Google API client's connection and failure
 * events, for fused location updates, and for the three bottom buttons routed through onClick.
 */
public class MainActivity extends FragmentActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
		View.OnClickListener {
	public final static String EXTRA_MESSAGE = "com.samscab.driverApp.MESSAGE";

	// Location updates intervals in milliseconds
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 20000;
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
	/**
	 * Distance threshold used by displayLocationOnMap: the camera is recentred only when a new fix
	 * is farther than this from the last recentred point.
	 */
	public static final long UPDATE_MAP_DISTANC_IN_METER = 500;

	private final static int PERMISSION_REQUEST_CODE_LOCATION = 1;

	private static final String TAG = "Driver:MainActivity";
	private static final String ZENDRIVE_SDK_Key = "YOUR_ZENDRIVE_SDK_KEY";

	private static final long ORDER_REFRESH_INTERVAL = 2000; // refresh every
																// 2 seconds

	SessionManager session;

	// map zoom level
	static float currentZoom = 15;
	final float defaultZoom = 15;

	/**
	 * Mirrors the session's shift flag. onCreate sets it from session.getShift(), and goToOffDuty
	 * and the shift button change it. The location receiver reads it before restarting the
	 * background service.
	 */
	private boolean mOnShift = true;

	private String myData = null;

	/**
	 * Current order number, read from the session by refreshPage. 0 means there is no job, and
	 * both the action-button branches and the polling start check it.
	 */
	private int mOrderNo = 0;
	private int mDriverId;
	/**
	 * Status code of the current job, compared against JobStatus codes. onClick changes it only
	 * inside a successful server response, so after a failed request the step is unchanged and the
	 * same tap sends the same transition again.
	 */
	private int mOrderStatus;
	private String mMsg = null;
	/**
	 * Meter amount typed into the end-trip dialog. loadFares sends it only when it is not empty,
	 * and clearDisplay resets it to empty.
	 */
	private String mMeterAmount = "";
	private String mPickupAddress;
	private String mDestAddress;
	private String mPassengerPhoto;
	private LinearLayout mTopLayout;
	private RelativeLayout mBottomLayout;
	private RelativeLayout mDriverInfoLayout;
	private TextView mTxtDriverName;
	private TextView mTxtVehicleName;
	private TextView mTxtLocation;
	private TextView mTxtPassengerName;
	private Button mBtnGPS;
	private Button mBtnAction;
	private Button mBtnDetail;
	private Button mBtnShift;
	private ProgressBar mProgressBar;

	Boolean myReceiverIsRegistered = false;

	/**
	 * Static, so every instance of the activity shares it. startRepeatedCheckingOrderStatus
	 * cancels any previous timer before it creates a new one, so that method keeps at most one
	 * polling timer alive.
	 */
	private static Timer mOrderTimer;

	private int mNavbarHeight = 0;
	private int mPassengerId;
	private Boolean mIsMapStart = false;
	private Boolean mInPayment = false;

	GoogleCloudMessaging gcm;

	public static final int REQUEST_CODE = 1000;

	/**
	 * Main-thread handler created with the activity. The polling timer posts orderStatusChecker
	 * here, so each status request is queued from the UI thread and not from the timer thread.
	 */
	final Handler mHandler = new Handler();

	/**
	 * Point the map camera starts on, and the reference for the recentring threshold.
	 * displayLocationOnMap overwrites both coordinates each time it moves the camera.
	 */
	private double mLastDisplayLat = 40.7128;
	private double mLastDisplayLng = -74.0059;

	public static String REG_ID;
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	Timer timer;
	TimerTask timerTask;
	/**
	 * Seconds spent waiting at pickup. The PICKUP transition resets it to 0, and myTimerTask adds
	 * one every second.
	 */
	int passedSenconds;

	/**
	 * Job built from the latest job JSON by messageHandler. The display-text helpers, GPS and
	 * loadFares read it, and clearDisplay does not reset it.
	 */
	private Job mJob;
	private Marker mCarMarker;

	/**
	 * Static so the action-bar button's listener can open it. It is created in initSlidingMenu,
	 * which runs only on the on-shift path of onCreate.
	 */
	public static SlidingMenu menu;

	private MapView mapView;
	private SupportMapFragment mapFragment;

	/**
	 * Bridges the polling timer to checkOrderStatus. mHandler runs it, and
	 * stopRepeatedCheckingOrderStatus removes it from the handler's queue.
	 */
	private Runnable orderStatusChecker = new Runnable() {
		@Override
		public void run() {
			checkOrderStatus();
		}
	};

	/**
	 * Handles the locally broadcast positions: it rebuilds a Location from the extras, stores it
	 * as the current location and redraws the marker. A missing extra reads as 0, so a broadcast
	 * without coordinates places the car at 0,0. Each broadcast also restarts
	 * BackgroundLocationService when the driver is on shift and the service is not in the
	 * running-services list.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Double latitude = intent.getDoubleExtra("latitude", 0);
			Double longitude = intent.getDoubleExtra("longitude", 0);
			Float speed = intent.getFloatExtra("speed", 0);
			Float bearing = intent.getFloatExtra("bearing", 0);
			Long time = intent.getLongExtra("time", 0);

			Location location = new Location("copy");
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setSpeed(speed);
			location.setBearing(bearing);
			location.setTime(time);

			mCurrentLocation = location;
			MyLog.d(TAG, "get a new location1");
			displayLocationOnMap(mCurrentLocation);

			if (!isMyServiceRunning() && mOnShift) {
				Intent i = new Intent(getApplicationContext(), BackgroundLocationService.class);
				getApplicationContext().startService(i);
			}

		}
	};

	/**
	 * Runs on the main thread, because the handler is created with the activity, and turns
	 * passedSenconds into the action-button label. Example: 125 seconds gives 125 % 60 = 5 seconds
	 * and (125 / 60) % 60 = 2 minutes, shown as Waiting 02 : 05. Only minutes and seconds go into
	 * the format, so the minute field wraps to 00 after 59.
	 */
	private Handler updateLabel = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int seconds = passedSenconds % 60;
			int minutes = (passedSenconds / 60) % 60;
			int hours = passedSenconds / 3600;

			mBtnAction.setText(String.format("%s (Waiting %02d : %02d)", getResources().getString(R.string.startTrip),
					minutes, seconds));
		}
	};

	/**
	 * Reads the driver id from the session and chooses the REST environment from the debuggable
	 * flag. It then follows exactly one of four paths: the Play services error dialog, login, the
	 * off-duty hand-off, or the full on-shift setup of map, location client, background service
	 * and views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		session = new SessionManager(getApplicationContext());
		mDriverId = session.getUserId();

		// A set FLAG_DEBUGGABLE bit marks a debug build: logging is turned on and the client
		// targets the development API. Otherwise logging is off and the client targets production.
		boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		MyLog.turnOnLog(isDebuggable);

		PriravexRestClient client = new PriravexRestClient();
		if (isDebuggable) {
			MyLog.d("development web api", "ok");
			client.setIsProduction(false);
		} else {
			MyLog.d("production web api", "ok");
			client.setIsProduction(true);
		}

		// The receiver is registered before the branching below. It is therefore active even when
		// the activity goes to login or off duty, until onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("locationUpdate"));

		// Checked before the login and shift tests, so without working Play services the activity
		// shows only the error dialog and none of the map, location or view setup below runs.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if (result != ConnectionResult.SUCCESS) {
			Toast.makeText(this, "Google play service is not running", Toast.LENGTH_LONG).show();
			GooglePlayServicesUtil.getErrorDialog(result, this, 10).show();
		} else if (!session.isLoggedIn()) {
			MyLog.d("MainActivity", "Not logged in, start login activity");

			// finish() runs only when session.getIsQuit() is true after login has been started;
			// otherwise this activity stays behind the login screen.
			session.startLogin();
			if (session.getIsQuit()) {
				finish();
			}
		} else if (!session.getShift()) {
			// Off shift: goToOffDuty records the state, stops the background service and replaces
			// this activity with GoOnDutyActivity.
			mOnShift = false;
			goToOffDuty();
		} else {
			mOnShift = true;
			mBtnShift = (Button) findViewById(R.id.actionbar_right_button);

			// The action bar and sliding menu are set up before the permission check, so they
			// exist even when the method returns early below.
			setCustomActionBar();
			initSlidingMenu();

			// set up location service
			if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// Without either location permission the method returns here and no permission
				// request is made. mapView stays null and the job views are never looked up, which
				// is why the lifecycle methods test mapView for null.
				Toast.makeText(this, "Please enable GPS for the app", Toast.LENGTH_LONG).show();
				return;
			}

			mapView = (MapView) findViewById(R.id.mapView);
			mapView.onCreate(savedInstanceState);

			// Initial camera: the default coordinates at defaultZoom, before any location has
			// arrived.
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(MapboxMap mapboxMap) {
					mapboxMap.moveCamera(CameraUpdateFactory
							.newCameraPosition(new CameraPosition.Builder()
									.target(new LatLng(mLastDisplayLat, mLastDisplayLng))
									.zoom(defaultZoom)
									.build()));
				}
			});

			// Lets the layout extend under the navigation bar on API 19 and above.
			if (Build.VERSION.SDK_INT >= 19) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			}

			mNavbarHeight = getNavBarHeight(this);

			// Must be true before connect(), because onConnected reads it to decide whether to
			// start fused updates.
			mRequestingLocationUpdates = true;
			buildGoogleApiClient();
			mGoogleApiClient.connect();

			// Keeps the screen on while this activity is in the foreground during a shift.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Start background location service
			Intent startServiceIntent = new Intent(this, BackgroundLocationService.class);

			// From API 26 a service started from the app must go through startForegroundService;
			// below that, plain startService is used.
			if (Build.VERSION.SDK_INT < 26) {
				startService(startServiceIntent);
			} else {
				startForegroundService(startServiceIntent);
			}

			mTopLayout = (LinearLayout) findViewById(R.id.layout_top);
			mBottomLayout = (RelativeLayout) findViewById(R.id.Bottomlayout);
			mBtnAction = (Button) findViewById(R.id.btnAction);
			mBtnAction.setOnClickListener(this);
			mBtnDetail = (Button) findViewById(R.id.btnDetail);
			mBtnDetail.setOnClickListener(this);
			mBtnGPS = (Button) findViewById(R.id.btnGPS);
			mBtnGPS.setOnClickListener(this);
			mTxtPassengerName = (TextView) findViewById(R.id.txtPassengerName);
			mTxtLocation = (TextView) findViewById(R.id.txtLocation);

			mDriverInfoLayout = (RelativeLayout) findViewById(R.id.layout_driver_info);
			mTxtDriverName = (TextView) findViewById(R.id.txtv_driver_name);
			mTxtVehicleName = (TextView) findViewById(R.id.txtv_vehicle_name);

			mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

			// The driver and vehicle names come from the session, which doUserInfo refreshes from
			// the server on each resume.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTxtDriverName.setText(session.getName());
					mTxtVehicleName.setText(session.getVehicleName());
					MyLog.d("messageHandler", "nav bar height" + mNavbarHeight);
				}

			});
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnGPS:
			GPS();
			break;
		case R.id.btnDetail:
			Intent detailintent = new Intent(getApplicationContext(), JobDetailActivity.class);
			// Any result from the detail screen reaches onActivityResult, which re-reads the job
			// from the session.
			startActivityForResult(detailintent, REQUEST_CODE);

			break;
		case R.id.btnAction:
			MyLog.d("Button Click", mOrderNo + "; " + mOrderStatus);

			if (mOrderNo != 0 && mOrderStatus == JobStatus.ACCEPTED.getCode()) {
				MyLog.d("Button Click", "111");
				// The progress bar and FLAG_NOT_TOUCHABLE block further taps until the request
				// finishes, so the button cannot send the same transition twice. The success and
				// error listeners both clear the flag again.
				mProgressBar.setVisibility(View.VISIBLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

				RequestQueue queue = MyTool.getRequestQueue(this);
				String url = MyTool.getApiBase() + "/api/jobStatus/" + mOrderNo;
				queue.add(new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						MyLog.d("Button Click", "222a");
						mProgressBar.setVisibility(View.GONE);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

						// The local and session status move to STARTED only here, after the server
						// has accepted the PUT. If this step were skipped, refreshPage would read
						// the old status back from the session.
						mOrderStatus = JobStatus.STARTED.getCode();
						session.setOrderStatus(mOrderStatus);
						session.setStatusFlag(mOrderNo);

						mBtnAction.setText(R.string.arrivePickup);
						MyLog.d("Button Click", "222b");
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MyLog.d("error 1: ", error.toString());
						mProgressBar.setVisibility(View.GONE);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

					}
				}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("driverId", Integer.toString(mDriverId));
						params.put("session", session.getSession());
						params.put("orderStatus", Integer.toString(JobStatus.STARTED.getCode()));
						return params;
					}

					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> params = new HashMap<String, String>();
						return params;
					}
				});

			} else if (mOrderNo != 0 && mOrderStatus == JobStatus.STARTED.getCode()) {
				MyLog.d("Button Click", "222");
				mProgressBar.setVisibility(View.VISIBLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

				RequestQueue queue = MyTool.getRequestQueue(this);
				String url = MyTool.getApiBase() + "/api/jobStatus/" + mOrderNo;
				queue.add(new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						mProgressBar.setVisibility(View.GONE);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

						// The waiting counter starts on arrival: each second myTimerTask
						// increments passedSenconds and the label shows the time waited. The timer
						// is cancelled on the ONBOARD step and in clearDisplay.
						passedSenconds = 0;
						timer = new Timer();
						timer.schedule(new myTimerTask(), 1000, 1000);
						mOrderStatus = JobStatus.PICKUP.getCode();
						session.setOrderStatus(mOrderStatus);
						session.setStatusFlag(mOrderNo);

						mBtnAction.setText(R.string.startTrip);
						MyLog.d("Button Click", "222b");

						// remember arrival time at pickup
						int now = (int) (System.currentTimeMillis() / 1000);
						// Stored in whole seconds since the epoch; clearDisplay resets it to 0.
						session.setArrivePickupTime(now);

						// update new location
						try {

							// The server may return the updated job under data. Only the
							// destination is copied, and only when the order number matches the
							// current job. Invalid JSON is ignored and the old destination is
							// kept.
							JSONObject obj = new JSONObject(response);
							JSONObject order = obj.optJSONObject("data");
							if (order != null) {
								Job job = new Job(order);
								if (job.getOrderNo() == mJob.getOrderNo()) {

									mJob.setDestAddr(job.getDestAddr());
								}
							}

						} catch (JSONException jsonE) {
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MyLog.d("error 2: ", error.toString());
						mProgressBar.setVisibility(View.GONE);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					}
				}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("driverId", Integer.toString(mDriverId));
						params.put("session", session.getSession());
						params.put("orderStatus", Integer.toString(JobStatus.PICKUP.getCode()));
						return params;
					}

					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> params = new HashMap<String, String>();
						return params;
					}
				});

			} else if (mOrderNo != 0 && mOrderStatus == JobStatus.PICKUP.getCode()) {
				MyLog.d("Button Click", "333");

				mProgressBar.setVisibility(View.VISIBLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

				RequestQueue queue = MyTool.getRequestQueue(this);
				String url = MyTool.getApiBase() + "/api/jobStatus/" + mOrderNo;
				queue.add(new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						mProgressBar.setVisibility(View.GONE);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

						// Stops the pickup waiting counter. timer is null when the PICKUP step was
						// reached through a restart and not through this activity's own tap.
						if (timer != null) {
							timer.cancel();
						}

						mOrderStatus = JobStatus.ONBOARD.getCode();
						session.setOrderStatus(mOrderStatus);
						session.setStatusFlag(mOrderNo);

						// update new location
						try {

							JSONObject obj = new JSONObject(response);
							JSONObject order = obj.optJSONObject("data");
							if (order != null) {
								Job job = new Job(order);
								if (job.getOrderNo() == mJob.getOrderNo()) {
									mJob.setDestAddr(job.getDestAddr());
								}
							}

						} catch (JSONException jsonE) {
						}

						// The label and text switch to the drop-off view, built from the
						// destination copied above.
						mBtnAction.setText(R.string.endTrip);
						mTxtLocation.setText(getDropoffDisplayText());
						// For shuttle vehicle types, the session's driver info is refreshed with
						// the stored user name and session.
						if (MyTool.isShuttle(mJob.getVehicleType())) {
							session.updateDriverInfo(session.getUserName(), session.getSession());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MyLog.d("error 3: ", error.toString());
						mProgressBar.setVisibility(View.GONE);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					}
				}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("driverId", Integer.toString(mDriverId));
						params.put("session", session.getSession());
						params.put("orderStatus", Integer.toString(JobStatus.ONBOARD.getCode()));
						return params;
					}

					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> params = new HashMap<String, String>();
						return params;
					}
				});

				JSONObject order = new JSONObject();
				try {
					order.put("driverId", Integer.toString(mDriverId));

					order.put("orderStatus", Integer.toString(JobStatus.ONBOARD.getCode()));

					order.put("session", session.getSession());

				} catch (JSONException jsonE) {
				}

			} else if (mOrderNo != 0 && mOrderStatus == JobStatus.ONBOARD.getCode()) {
				MyLog.d("Button Click", "444");
				// ONBOARD sends no request directly. The dialog's Yes button leads to loadFares,
				// which moves the job to ARRIVED.
				endTripAlert();
			}
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.d("onActivityResult called: ", requestCode + ", " + RESULT_OK);

		refreshPage();
	}

	/**
	 * Builds the fare label from the job, where a positive total amount counts as a flat rate.
	 * Example: a total of 25 on a prepaid job gives prepaid_flat_rate, while a total of 0 on a job
	 * that is not prepaid gives an empty string.
	 */
	private String getIdentifier() {
		Boolean flatRate = mJob.getTotalAmount() > 0;
		Boolean isPrepaid = mJob.getIsPrepaid();

		String identifier = "";
		if (flatRate && isPrepaid) {
			identifier = this.getString(R.string.prepaid_flat_rate);
		} else if (flatRate) {
			identifier = this.getString(R.string.flat_rate);
		} else if (isPrepaid) {
			identifier = this.getString(R.string.prepaid);
		}
		return identifier;
	}

	/**
	 * Joins the vehicle name, fare label, pickup address, optional note, agency account and pickup
	 * time. Fields shorter than two characters are treated as absent, so a one-character note or
	 * label is dropped.
	 */
	private String getPickupDisplayText() {
		String identifier = getIdentifier();

		String displayText = mJob.getVehicleName();
		// The two literals differ, so equals returns false and the negated test takes this first
		// branch, which uses string resources.
		if (!"priravex".equals("allpro")) {
			if (identifier.length() > 1) {
				displayText = displayText + ". " + identifier + this.getString(R.string.pickup_msg);
			} else {
				displayText = displayText + this.getString(R.string.pickup_msg);
			}
		} else {
			if (identifier.length() > 1) {
				displayText = displayText + ". " + identifier + " Address:";
			} else {
				displayText = displayText + " Address:";
			}
		}
		if (mJob.getInfo().length() > 1) {
			displayText = displayText + mJob.getPickupAddr() + " "
					+ this.getString(R.string.note) + mJob.getInfo();
		} else {
			displayText = displayText + mJob.getPickupAddr();
		}

		if (mJob.getAgencyAccount().length() > 1) {
			displayText += ". " + mJob.getAgencyAccount();
		}

		String pickupTime = MyTool.formatDateTime(mJob.getPickupTime(), "hh:mm a");

		if (!"priravex".equals("allpro")) {
			displayText = displayText + " " + this.getString(R.string.pickup_time) + pickupTime;
		} else {
			displayText = displayText + " Service Time:" + pickupTime;
		}
		return displayText;
	}

	/**
	 * Builds the vehicle name, an optional fare label, then the drop-off message resource and the
	 * destination address.
	 */
	private String getDropoffDisplayText() {
		String displayText = mJob.getVehicleName();
		String identifier = getIdentifier();

		if (identifier.length() > 1) {
			displayText = displayText + ". " + identifier;
		}

		if (!"priravex".equals("allpro")) {
			displayText = displayText
					+ this.getString(R.string.drop_off_msg) + mJob.getDestAddr();
		}

		return displayText;
	}

	// launch Google Map App for GPS guide
	private void GPS() {
		// With no job loaded there is nothing to navigate to.
		if (mJob == null) {
			return;
		}

		String destination;

		// Before arrival (STARTED) the target is the pickup address; in every other status it is
		// the destination.
		if (mOrderStatus == JobStatus.STARTED.getCode()) {
			destination = mJob.getPickupAddr();
		} else {
			destination = mJob.getDestAddr();
			// A destination equal to this exact text has no real address, so no navigation is
			// launched.
			if (destination.equals("Ask passenger")) {
				Toast.makeText(getApplicationContext(), "Destination is not set.", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// The address is URL-encoded into the daddr query. The explicit class name sends the
		// intent only to the Google Maps app, so when that app is missing
		// ActivityNotFoundException leads to the toast.
		String uri = "http://maps.google.com/maps?daddr=" + Uri.encode(destination);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "Please download Google Maps App for GPS.", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Rebuilds mJob from the job JSON, then posts the view updates with runOnUiThread. Each view
	 * is tested for null because only the on-shift path of onCreate assigns them.
	 */
	public void messageHandler(JSONObject obj) {
		mJob = new Job(obj);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyLog.d("messageHandler", mOrderNo + "; " + mOrderStatus);
				if (mTopLayout != null) {
					mTopLayout.setVisibility(View.VISIBLE);
				}
				if (mBtnGPS != null) {
					mBtnGPS.setVisibility(View.VISIBLE);
				}
				if (mBtnAction != null) {
					mBtnAction.setVisibility(View.VISIBLE);
				}
				if (mDriverInfoLayout != null) {
					mDriverInfoLayout.setVisibility(View.GONE);
				}
				if (mBtnAction != null) {
					mBtnAction.setVisibility(View.VISIBLE);
				}
				if (mBtnDetail != null) {
					mBtnDetail.setVisibility(View.VISIBLE);
				}

				int orderNo = mJob.getOrderNo();
				// For jobs that are not dispatched, the driver id is filled in from the session
				// user.
				if (mJob.getIsDispatch() == false) {
					mJob.setDriverId(mDriverId);
				}

				TextView actionbarTitle = (TextView) findViewById(R.id.actionbarTitle);
				actionbarTitle.setText("Order# " + orderNo);
				// The shift button is hidden while a job is shown, so the driver cannot go off
				// duty mid-job; clearDisplay shows it again.
				if (mBtnShift != null) {
					mBtnShift.setVisibility(View.INVISIBLE);
				}

				String passengerName = mJob.getPassengerName();
				if (passengerName == null) {
					passengerName = "";
				}

				mPassengerPhoto = mJob.getPassengerPhoto();
				MyLog.d("passenger photo:", orderNo + ", " + mPassengerPhoto);

				mPickupAddress = mJob.getPickupAddr();
				mDestAddress = mJob.getDestAddr();

				// An empty destination is replaced by placeholder text.
				if (mDestAddress.length() == 0) {
					mDestAddress = "Ask Passenger";
				}

				// pickupLoc holds longitude at index 0 and latitude at index 1, the same order
				// doOffDuty uses for its loc array.
				double[] pickupLoc = mJob.getPickupLoc();
				session.setPickupLon(pickupLoc[0]);
				session.setPickupLat(pickupLoc[1]);

				// Without location permission onCreate returned before these views were looked up.
				if (mTxtPassengerName == null) {
					return;
				}
				mTxtPassengerName.setText(passengerName);

				// The text and label follow the current step: the pickup view for ACCEPTED and
				// STARTED, the drop-off view for PICKUP and ONBOARD. Any other status code leaves
				// the previous text in place.
				if (mOrderStatus == JobStatus.ACCEPTED.getCode()) {
					mTxtLocation.setText(getPickupDisplayText());
					mBtnAction.setText(R.string.startJob);
				} else if (mOrderStatus == JobStatus.STARTED.getCode()) {
					mTxtLocation.setText(getPickupDisplayText());
					if (!"priravex".equals("allpro")) {
						mBtnAction.setText(R.string.arrivePickup);
					} else {
						mBtnAction.setText(R.string.tech_arrive);
					}
				} else if (mOrderStatus == JobStatus.PICKUP.getCode()) {
					mBtnAction.setText(R.string.startTrip);

					if (!"priravex".equals("pomp")
							&& !"priravex".equals("allpro")) {
						mTxtLocation.setText(getDropoffDisplayText());
					}
				} else if (mOrderStatus == JobStatus.ONBOARD.getCode()) {
					mBtnAction.setText(R.string.endTrip);

					if (!"priravex".equals("pomp")
							&& !"priravex".equals("allpro")) {
						mTxtLocation.setText(getDropoffDisplayText());
					}
				}

			}
		});
	}

	/**
	 * Mapbox's MapView needs the activity lifecycle forwarded to it. Each forward is skipped when
	 * onCreate returned before it created the map view.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (mapView != null) {
			mapView.onStart();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!haveInternet(this)) {
			Toast.makeText(this, R.string.internet_connection, Toast.LENGTH_LONG).show();
		} else {
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(
					Context.CONNECTIVITY_SERVICE);
			// Resets the preferred network type to the platform default when a connection exists.
			conMgr.setNetworkPreference(ConnectivityManager.DEFAULT_NETWORK_PREFERENCE);

			MyLog.d("HomeActivity", "internet service is available");
		}

		MyTool.isLocationEnabled(this);

		if (!MyTool.checkRingerIsOn(this)) {
			Toast.makeText(this, R.string.sound_off, Toast.LENGTH_LONG).show();
		}

		MyLog.d("HomeActivity", "onResume" + mOrderNo + "; " + mOrderStatus);

		if (mapView != null) {
			mapView.onResume();
		}

		refreshPage();
		doUserInfo();
	}

	/**
	 * Handles three cases from the session. An order with a stored message is rendered and polling
	 * stops; an order without a message starts polling; no order clears the display. Example:
	 * order 42 in ACCEPTED with an empty message starts the two-second poll. Its first accepted
	 * reply stores a message and calls back here, and the call then lands in the first case.
	 */
	private void refreshPage() {
		// get status
		mOrderNo = session.getOrderNo();
		mOrderStatus = session.getOrderStatus();

		mMsg = session.getMessage();

		MyLog.d("MainActivity", mOrderNo + "; " + mOrderStatus + ";" + mMsg + ";");

		if (mOrderNo != 0 && !mMsg.equals("")) {
			// A message that fails to parse is only logged; neither the display nor the polling
			// state changes.
			try {
				JSONObject data = new JSONObject(mMsg);
				JSONObject obj = data.optJSONObject("data");
				if (obj != null) {
					messageHandler(obj);
				} else {
					// in case message has no "data" object
					obj = new JSONObject(mMsg);
					if (obj != null) {
						messageHandler(obj);
					}
				}
				stopRepeatedCheckingOrderStatus();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (mOrderNo != 0 && mMsg.equals("")) {
			startRepeatedCheckingOrderStatus();
		} else { // clean display
			clearDisplay();
		}
	}

	/**
	 * Starts polling at once (delay 0) and then repeats every ORDER_REFRESH_INTERVAL. The timer
	 * thread only posts orderStatusChecker to mHandler, so each check runs on the main thread.
	 */
	private void startRepeatedCheckingOrderStatus() {
		MyLog.d("MainActivity", "startRepeatedCheckingOrderStatus");
		// There is nothing to poll without an order number.
		if (mOrderNo == 0) {
			return;
		}

		// cancel and purge drop the old timer and its queued task, so repeated calls do not stack
		// timers.
		if (mOrderTimer != null) {
			mOrderTimer.cancel();
			mOrderTimer.purge();
		}

		mOrderTimer = new Timer();
		mOrderTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(orderStatusChecker);
			}
		}, 0, ORDER_REFRESH_INTERVAL);
	}

	/**
	 * Removing orderStatusChecker also drops a check that the timer has posted but that has not
	 * yet run. Callbacks are removed only when a timer exists.
	 */
	private void stopRepeatedCheckingOrderStatus() {
		if (mOrderTimer != null) {
			mOrderTimer.cancel();
			mOrderTimer.purge();

			if (mHandler != null) {
				mHandler.removeCallbacks(orderStatusChecker);
			}
		}
	}

	/**
	 * Asks the server for the driver's job by order number. A reply for another driver, or one
	 * with REJECTED status, is ignored. CANCELLED shows a toast and leaves the session unchanged.
	 * Any other status is saved together with the raw reply as the message, and refreshPage then
	 * renders it and stops polling.
	 */
	private void checkOrderStatus() {
		RequestQueue queue = MyTool.getRequestQueue(this);
		String url = MyTool.getApiBase() + "/api/getJobByDriver";
		queue.add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response == null) {
					return;
				}

				JSONObject obj = null;

				try {
					obj = new JSONObject(response);
				} catch (JSONException jsonE) {
				}
				// A reply that is not JSON leaves obj null and is dropped, and polling continues.
				if (obj == null) {
					return;
				}

				int orderNo = obj.optInt("orderNo");
				// A missing driverId reads as 0, which fails the match, so the reply is dropped.
				int driverId = obj.optInt("driverId", 0);
				int orderStatus = obj.optInt("orderStatus");

				if (driverId != session.getUserId()
						|| orderStatus == JobStatus.REJECTED.getCode()) {
					return;
				}

				if (orderStatus == JobStatus.CANCELLED.getCode()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Passenger cancelled the order",
									Toast.LENGTH_LONG).show();
						}
					});

				} else {
					// Latest status
					MyLog.d("MainActivity", "get order: " + orderStatus);
					session.setOrderStatus(orderStatus);
					session.setStatusFlag(orderNo);

					mMsg = obj.toString();
					session.setMessage(mMsg);

					refreshPage();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyLog.d("driverAccept error: ", error.toString());

			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				// The order number comes from the session at send time, not from mOrderNo.
				params.put("orderNo", Integer.toString(session.getOrderNo()));
				params.put("session", session.getSession());

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}
		});
	}

	/**
	 * Ends the job on screen and in the session. It resets the title, stops the waiting timer, and
	 * zeroes the order, message, status, pickup time and pickup position. It then sets the status
	 * flag, restores the idle views and stops polling. mJob is left in place.
	 */
	private void clearDisplay() {

		// reset action bar title
		String appTitle = session.getDriverAppTitle();
		TextView actionbarTitle = (TextView) findViewById(R.id.actionbarTitle);
		if (appTitle.length() > 2) {
			actionbarTitle.setText(appTitle);
		} else {
			actionbarTitle.setText(R.string.title_activity_main);
		}

		// The waiting counter ends with the job, as on the on-board step.
		if (timer != null) {
			timer.cancel();
		}

		mOrderNo = 0;
		session.setOrderNo(0);
		session.setMessage("");
		session.setOrderStatus(0);
		session.setHasOngoingMessage(false);
		// Flag 0 is the available state while on shift; 2 is the value goToOffDuty also writes
		// when off shift.
		if (session.getShift()) {
			// resume & wait for new order
			session.setStatusFlag(0);
		} else {
			session.setStatusFlag(2);
		}

		session.setArrivePickupTime(0);
		session.setPickupLon(0);
		session.setPickupLat(0);

		// reset buttons
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (mBtnShift != null) {
					mBtnShift.setVisibility(View.VISIBLE);
				}

				if (mTopLayout != null) {
					mTopLayout.setVisibility(View.GONE);
				}
				if (mBtnGPS != null) {
					mBtnGPS.setVisibility(View.GONE);
				}
				if (mBottomLayout != null) {
					mBtnAction.setVisibility(View.GONE);

					mDriverInfoLayout.setVisibility(View.VISIBLE);
				}

				if (mTxtPassengerName != null) {
					mTxtPassengerName.setText("");
				}

				if (mTxtLocation != null) {
					mTxtLocation.setText("");
				}

			}
		});

		// reset passenger photo path
		mPassengerPhoto = "";
		mMeterAmount = "";
		stopRepeatedCheckingOrderStatus();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops while the screen is away; onResume's refreshPage starts it again.
		stopRepeatedCheckingOrderStatus();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mapView != null) {
			mapView.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made at the top of onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	/**
	 * Returns true when an active network exists and is connected or connecting; with no active
	 * network it returns false.
	 */
	private static boolean haveInternet(Context ctx) {
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null || !info.isConnectedOrConnecting()) {
			return false;
		} else {
			return true;
		}
	}

	private void setUpMapIfNeeded() {

	}

	// for Google Play Location serivce
	protected Location mCurrentLocation;
	protected GoogleApiClient mGoogleApiClient; // Entry point to Google Play
												// Services.
	protected LocationRequest mLocationRequest; // Stores parameters for
												// requests to the FusedLocationProviderApi.
	protected Boolean mRequestingLocationUpdates; // Flag that indicates if a
													// request is under way.

	protected PowerManager.WakeLock mWakeLock;

	/**
	 * Creates the client with this activity as connection and failure listener, then prepares the
	 * location request. onCreate calls connect() right after this.
	 */
	protected synchronized void buildGoogleApiClient() {
		Log.i(TAG, "Building GoogleApiClient");
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		createLocationRequest();
	}

	/**
	 * Asks for high-accuracy fixes about every 20 seconds and accepts them as often as every 10
	 * seconds.
	 */
	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Registers this activity as the LocationListener; fixes then arrive in onLocationChanged.
	 */
	protected void startLocationUpdates() {
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,
				this);
	}

	protected void stopLocationUpdates() {
		// Remove location requests only while the client is connected.
		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i(TAG, "Connected to GoogleApiClient");

		if (mCurrentLocation == null) {
			mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		}

		if (mRequestingLocationUpdates) {
			startLocationUpdates();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			mCurrentLocation = location;
			MyLog.d(TAG, "get a new location");
			displayLocationOnMap(mCurrentLocation);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The connection to Google Play services was lost for some reason. We
		// call connect() to
		// attempt to re-establish the connection.
		Log.i(TAG, "Connection suspended");
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The failure is only logged; no retry is made here.
		Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
	}

	public String getData() {
		return myData;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Confirms going off duty. Yes runs goToOffDuty, and No only closes the dialog.
	 */
	private void openAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.title_dialog_off_duty));
		builder.setMessage(this.getString(R.string.message_dialog_off_duty));
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				goToOffDuty();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The steps run in this order: the session is switched to off shift and flag 2, the last
	 * position is posted, the background service is stopped, GoOnDutyActivity is opened and this
	 * activity finishes. doOffDuty returns without posting when no location is known.
	 */
	private void goToOffDuty() {
		mOnShift = false;
		session.setShift(mOnShift);
		session.setStatusFlag(2);
		MyLog.d("MainActivity", "onShift->offShift, set status flag as 2");

		try {
			doOffDuty();
		} catch (JSONException e) {
			MyLog.d("MainActivity", "do off duty exception");
		}

		Intent i = new Intent(getApplicationContext(), BackgroundLocationService.class);
		getApplicationContext().stopService(i);

		Intent myIntent = new Intent(getApplicationContext(), GoOnDutyActivity.class);
		startActivity(myIntent);

		finish();
	}

	LocationManager locationManager;
	String locationProvider;

	/**
	 * Picks the best provider for empty criteria, whether enabled or not, and passes its last
	 * known fix through onLocationChanged. A null fix is ignored.
	 */
	private void initializeLocationManager() {
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		locationProvider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager.getLastKnownLocation(locationProvider);

		if (location != null) {
			onLocationChanged(location);
		}
	}

	/**
	 * Needs a current location and a map view. The work happens in the map-ready callback, which
	 * reads mCurrentLocation when it runs.
	 */
	private void displayLocationOnMap(final Location newLocation) {
		if (mCurrentLocation == null) {
			return;
		}

		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(MapboxMap mapboxMap) {
					if (mCurrentLocation == null) {
						return;
					}

					// Example: the last recentred point is the default coordinates and
					// MyTool.distance gives 600 for a new fix. Since 600 > 500, the camera moves
					// and this fix becomes the new reference. A fix at 300 leaves the camera where
					// it is.
					double distance =
							MyTool.distance(mCurrentLocation.getLatitude(), mLastDisplayLat,
									mCurrentLocation.getLongitude(), mLastDisplayLng,
									0, 0);

					// move the camera only after a noticeable move, then remember that location
					if (distance > UPDATE_MAP_DISTANC_IN_METER) {
						mapboxMap.moveCamera(CameraUpdateFactory
								.newCameraPosition(new CameraPosition.Builder()
										.target(new LatLng(mCurrentLocation.getLatitude(),
												mCurrentLocation.getLongitude()))
										.build()));
						mLastDisplayLat = mCurrentLocation.getLatitude();
						mLastDisplayLng = mCurrentLocation.getLongitude();
					}

					IconFactory iconFactory = IconFactory.getInstance(MainActivity.this);
					Icon icon;

					if ("priravex".equals("ns")) {
						icon = iconFactory.fromResource(R.drawable.pedicabs);
					} else {
						icon = iconFactory.fromResource(R.drawable.home_caricon);
					}

					// Add marker to the map
					mapboxMap.clear();
					mapboxMap.addMarker(new MarkerViewOptions()
							.position(new LatLng(mCurrentLocation.getLatitude(),
									mCurrentLocation.getLongitude()))
							.icon(icon));

				}
			});
		}
	}

	/**
	 * Builds the left sliding menu. List positions follow the order of the adapter add calls, so
	 * adding or reordering items means changing both the add calls and the switch cases.
	 */
	private void initSlidingMenu() {
		menu = new SlidingMenu(this);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.setMenu(R.layout.menu);

		// define menu items
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.menu_item);

		adapter.add(this.getString(R.string.title_activity_trips));
		adapter.add(this.getString(R.string.title_activity_future_trips));
		adapter.add(this.getString(R.string.title_activity_waybill));
		adapter.add(this.getString(R.string.title_activity_status));
		adapter.add(this.getString(R.string.title_activity_about));
		adapter.add(this.getString(R.string.log_out));

		final ListView menuList = (ListView) findViewById(R.id.menu_list);
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Intent myIntent = null;
				switch (position) {

					case 0:
						myIntent = new Intent(getApplicationContext(), TripsActivity.class);
						myIntent.putExtra("isFutureJob", 0);
						break;
					case 1:
						myIntent = new Intent(getApplicationContext(), TripsActivity.class);
						myIntent.putExtra("isFutureJob", 1);
						break;
					case 2:
						myIntent = new Intent(getApplicationContext(), WaybillActivity.class);
						break;
					case 3:
						myIntent = new Intent(getApplicationContext(), StatusActivity.class);
						break;
					case 4:
						myIntent = new Intent(getApplicationContext(), AboutActivity.class);
						break;
					case 5:
						// Logout starts no activity: myIntent stays null, so the startActivity
						// below is skipped.
						logoutUser();
						break;
				}

				if (myIntent != null) {
					startActivity(myIntent);
				}
			}
		});
	}

	/**
	 * Sets the title from the session when it has more than two characters, wires the menu button
	 * to the sliding menu, and gives the shift button its on and off logic.
	 */
	private void setCustomActionBar() {
		// set title
		String appTitle = session.getDriverAppTitle();
		TextView actionbarTitle = (TextView) findViewById(R.id.actionbarTitle);
		if (appTitle.length() > 2) {
			actionbarTitle.setText(appTitle);
		} else {
			actionbarTitle.setText(R.string.title_activity_main);
		}

		Button btnSlideMenu = (Button) findViewById(R.id.actionbar_left_button);
		btnSlideMenu.setVisibility(View.VISIBLE);
		Drawable menuWrapper = getApplicationContext().getResources().getDrawable(R.drawable.menu);
		// setCompoundDrawables draws with the bounds already set on the drawable, unlike the
		// intrinsic-bounds variant, so fixed 50 by 50 pixel bounds are set first.
		menuWrapper.setBounds(0, 0, 50, 50);
		btnSlideMenu.setCompoundDrawables(menuWrapper, null, null, null);
		btnSlideMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.showMenu();
			}
		});

		mBtnShift = (Button) findViewById(R.id.actionbar_right_button);
		mBtnShift.setVisibility(View.VISIBLE);
		mBtnShift.setText(getString(R.string.btn_off_duty));
		mBtnShift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While on shift, a job counts as ongoing when the session has both an order
				// number and a message. In that case the button is hidden and off duty is not
				// offered.
				if (mOnShift) {
					if (session.getOrderNo() != 0
							&& !session.getMessage().equals("")) {
						MyLog.d("MainActivity",
								"there is an ongoing job, cannot change onshift->offShift");
						mBtnShift.setVisibility(View.INVISIBLE);
					} else {
						openAlert();
					}
				} else {
					// Off-shift branch: switches back to on shift, and resets the flag to
					// available only when no job is stored. It also restarts the background
					// service if that service is not running.
					mOnShift = true;
					session.setShift(mOnShift);
					mBtnShift.setVisibility(View.VISIBLE);
					MyLog.d("MainActivity", "offshift->onShift");

					// to reset status flag
					int orderNo = session.getOrderNo();
					String msg = session.getMessage();
					if (orderNo == 0 || msg.equals("")) {
						session.setStatusFlag(0);
						MyLog.d("MainActivity",
								"no current job, set status flag as 0 (available)");
					}

					if (!isMyServiceRunning()) {
						Intent i = new Intent(getApplicationContext(),
								BackgroundLocationService.class);
						getApplicationContext().startService(i);
					}

				}
			}
		});

	}

	/**
	 * Scans the running services, with MAX_VALUE as the count limit, for this service's class
	 * name.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (BackgroundLocationService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs on the Timer's own thread, so it only counts and hands the label update to updateLabel
	 * on the main thread.
	 */
	private class myTimerTask extends TimerTask {
		@Override
		public void run() {
			passedSenconds = passedSenconds + 1;
			updateLabel.sendEmptyMessage(0);
		}
	}

	/**
	 * Sends two chained requests: POST /api/fare, then on success PUT status ARRIVED. Only the PUT
	 * reply is parsed for the fare summary. The window stays untouchable until the PUT finishes or
	 * either request fails.
	 */
	private void loadFares() {
		mInPayment = true;
		mProgressBar.setVisibility(View.VISIBLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		final Context cxt = getApplicationContext();
		RequestQueue queue = MyTool.getRequestQueue(cxt);
		final String fareUrl = MyTool.getApiBase() + "/api/fare";
		StringRequest fareRequest = new StringRequest(Request.Method.POST, fareUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String fareResponse) {
						final Context cxt = getApplicationContext();
						RequestQueue queue = MyTool.getRequestQueue(cxt);
						// mOrderNo is read when the fare reply arrives, before clearDisplay resets
						// it.
						String url = MyTool.getApiBase() + "/api/jobStatus/" + mOrderNo;
						queue.add(new StringRequest(Request.Method.PUT, url,
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										mOrderStatus = JobStatus.ARRIVED.getCode();
										session.setOrderStatus(mOrderStatus);

										mBtnAction.setText(R.string.jobDone);
										if (MyTool.isShuttle(mJob.getVehicleType())) {
											session.updateDriverInfo(
													session.getUserName(),
													session.getSession());
										}

										mProgressBar.setVisibility(View.GONE);
										getWindow().clearFlags(
												WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

										mOrderStatus = JobStatus.ARRIVED.getCode();
										session.setOrderStatus(mOrderStatus);

										mBtnAction.setText(R.string.jobDone);
										if (MyTool.isShuttle(mJob.getVehicleType())) {
											session.updateDriverInfo(
													session.getUserName(),
													session.getSession());
										}

										// Read before clearDisplay, which resets the job state,
										// and passed on to the summary screen.
										String driverName = session.getName();
										String serviceType = session.getVehicleTypeName();

										clearDisplay();
										// Set after clearDisplay, so it overrides the 0 or 2 that
										// clearDisplay writes.
										session.setStatusFlag(1);
										double driverCashBucket;

										// show fare summary
										if (response != null) {
											try {
												JSONObject data = new JSONObject(response);
												JSONObject obj = data.optJSONObject("data");
												int orderNo = obj.optInt("orderNo");
												// optDouble without a default returns NaN for a
												// missing key, and such values are stored and passed
												// on as NaN.
												double baseAmount = obj.optDouble("baseAmount");
												double tipAmount = obj.optDouble("tipAmount");

												double totalAmount = obj.optDouble("totalAmount");
												double promotionAmount = obj.optDouble("promotionAmount");
												session.setBaseAmount((float) baseAmount);
												session.setTipAmount((float) tipAmount);
												session.setPromotionAmount((float) promotionAmount);
												session.setTotalAmount((float) totalAmount);
												Boolean isDispatch = obj.optBoolean("isDispatch");
												Boolean isPrepaid = obj.optBoolean("isPrepaid");
												Boolean hasCreditCard = obj.optBoolean("hasCreditCard");
												// driverCashBucket defaults to 0 instead of NaN when
												// the key is absent.
												driverCashBucket = obj.optDouble("driverCashBucket", 0);
												session.setDriverCashBucket((float) driverCashBucket);
												String passengerEmail = obj.optString("passengerEmail");
												session.setPassengerEmail(passengerEmail);

												if ("priravex".equals("sanryde")) {
													session.setStatusFlag(0);
												} else if ("priravex".equals("allpro")) {
													Intent fareSummaryViewIntent = new Intent(
															getApplicationContext(),
															AllproSummaryActivity.class);
													fareSummaryViewIntent
															.putExtra(
																	"passengerName",
																	mJob.getPassengerName());

													fareSummaryViewIntent
															.putExtra(
																	"orderNo",
																	orderNo);
													fareSummaryViewIntent
															.putExtra(
																	"tipPercentage",
																	obj.optDouble("tipPercentage", 0));
													fareSummaryViewIntent
															.putExtra(
																	"baseAmount",
																	baseAmount);
													fareSummaryViewIntent
															.putExtra(
																	"tipAmount",
																	tipAmount);
													fareSummaryViewIntent
															.putExtra(
																	"baseAmount",
																	baseAmount);
													fareSummaryViewIntent
															.putExtra(
																	"totalAmount",
																	totalAmount);
													fareSummaryViewIntent
															.putExtra(
																	"promotionAmount",
																	promotionAmount);
													fareSummaryViewIntent
															.putExtra(
																	"isPrepaid",
																	isPrepaid);
													fareSummaryViewIntent
															.putExtra(
																	"isDispatch",
																	isDispatch);

													fareSummaryViewIntent
															.putExtra(
																	"hasCreditCard",
																	hasCreditCard);
													fareSummaryViewIntent
															.putExtra(
																	"driverCashBucket",
																	driverCashBucket);
													fareSummaryViewIntent
															.putExtra(
																	"passengerEmail",
																	passengerEmail);
													fareSummaryViewIntent
															.putExtra(
																	"driverName",
																	driverName);
													fareSummaryViewIntent
															.putExtra(
																	"serviceType",
																	serviceType);

													startActivity(fareSummaryViewIntent);

													return; // show receipt for
															// allpro driver

												} else if (isPrepaid) {

													// for prepaid job, show receipt
													Intent fareSummaryViewIntent = new Intent(
															getApplicationContext(),
															FareSummaryViewActivity.class);
													fareSummaryViewIntent
															.putExtra(
																	"baseAmount",
																	baseAmount);
													fareSummaryViewIntent
															.putExtra(
																	"tipAmount",
																	tipAmount);
													fareSummaryViewIntent
															.putExtra(
																	"baseAmount",
																	baseAmount);
													fareSummaryViewIntent
															.putExtra(
																	"totalAmount",
																	totalAmount);
													fareSummaryViewIntent
															.putExtra(
																	"promotionAmount",
																	promotionAmount);
													fareSummaryViewIntent
															.putExtra(
																	"orderNo",
																	orderNo);
													fareSummaryViewIntent
															.putExtra(
																	"isPrepaid",
																	isPrepaid);
													fareSummaryViewIntent
															.putExtra(
																	"passengerEmail",
																	passengerEmail);

													startActivity(fareSummaryViewIntent);
												} else {
													// Jobs that are not prepaid go to FareViewActivity,
													// which also receives the passenger id from mJob;
													// mJob is still set because clearDisplay does not
													// reset it.
													Intent fareViewIntent = new Intent(
															getApplicationContext(),
															FareViewActivity.class);
													MyLog.d(
															"FareViewActivity",
															Integer.toString(mJob
																	.getPassengerId()));
													fareViewIntent
															.putExtra(
																	"passengerId",
																	mJob.getPassengerId());
													fareViewIntent
															.putExtra(
																	"orderNo",
																	orderNo);
													fareViewIntent
															.putExtra(
																	"passengerUUID",
																	obj.optString("passengerUUID"));
													fareViewIntent
															.putExtra(
																	"tipPercentage",
																	obj.optDouble("tipPercentage", 0));
													fareViewIntent
															.putExtra(
																	"baseAmount",
																	baseAmount);
													fareViewIntent
															.putExtra(
																	"tipAmount",
																	tipAmount);
													fareViewIntent
															.putExtra(
																	"baseAmount",
																	baseAmount);
													fareViewIntent
															.putExtra(
																	"totalAmount",
																	totalAmount);
													fareViewIntent
															.putExtra(
																	"promotionAmount",
																	promotionAmount);
													fareViewIntent
															.putExtra(
																	"isPrepaid",
																	isPrepaid);
													fareViewIntent
															.putExtra(
																	"isDispatch",
																	isDispatch);

													fareViewIntent
															.putExtra(
																	"hasCreditCard",
																	hasCreditCard);
													fareViewIntent
															.putExtra(
																	"driverCashBucket",
																	driverCashBucket);
													fareViewIntent
															.putExtra(
																	"passengerEmail",
																	passengerEmail);
													startActivity(fareViewIntent);
												}
											} catch (JSONException jsonE) {
											}
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										MyLog.d("error 2: ", error.toString());
										mProgressBar.setVisibility(View.GONE);
										getWindow().clearFlags(
												WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
									}
								}) {
							@Override
							protected Map<String, String> getParams() {
								Map<String, String> params = new HashMap<String, String>();
								params.put("driverId",
										Integer.toString(mDriverId));
								params.put("session", session.getSession());
								params.put("orderStatus",
										Integer.toString(JobStatus.ARRIVED
												.getCode()));
								return params;
							}

							@Override
							public Map<String, String> getHeaders()
									throws AuthFailureError {
								Map<String, String> params = new HashMap<String, String>();
								return params;
							}
						});
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MyLog.d("error 2: ", error.toString());
						mProgressBar.setVisibility(View.GONE);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// The passenger and order come from mJob, and meterAmount is sent only when the
				// driver typed one.
				params.put("userId", Integer.toString(mJob.getPassengerId()));
				params.put("orderNo", Integer.toString(mJob.getOrderNo()));
				params.put("session", session.getSession());

				if (mMeterAmount.length() >= 1) {
					params.put("meterAmount", mMeterAmount);
				}

				if ("priravex".equals("sanryde")) {
					params.put("chargeVersion", "2");
				}

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// Of the requests in this activity, only this one asks for a JSON response
				// explicitly.
				params.put("Accept", "application/json");
				return params;
			}
		};
		queue.add(fareRequest);
	}

	/**
	 * Asks the driver to confirm the end of the trip; Yes calls loadFares. In the branches that
	 * add the meter input, Yes first copies the typed amount into mMeterAmount.
	 */
	private void endTripAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.end_trip));
		builder.setMessage(this.getString(R.string.end_trip_confirm));

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setHint("Enter meter amount");

		if ("priravex".equals("cacoop")
				|| "priravex".equals("elko")) {
			builder.setView(input);
			builder.setMessage("Are you sure passenger arrived destination? Please enter meter amount.");
		} else if ("priravex".equals("pomp")) {
			builder.setTitle("End Pomp");
			builder.setMessage("Are you sure gas is delivered?");
		} else if ("priravex".equals("allpro")) {
			builder.setTitle("End Job");
			builder.setMessage("Are you sure the job is finished?");
		}

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				if ("priravex".equals("cacoop")
						|| "priravex".equals("elko")) {
					mMeterAmount = input.getText().toString();
				}

				loadFares();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();

		if ("priravex".equals("cacoop")
				|| "priravex".equals("elko")) {
			// The positive button exists only after show(), so it is disabled here and re-enabled
			// by the watcher once the input is not empty.
			final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setEnabled(false);

			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					if (input.getText().length() > 0) {
						button.setEnabled(true);
					} else {
						button.setEnabled(false);
					}
				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});
		}
	}

	/**
	 * Tells the driver the passenger cancelled; OK clears the job display.
	 */
	private void passengerCancelTriplAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.passenger_cancel));
		builder.setMessage(this.getString(R.string.passenger_cancel_msg));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				clearDisplay();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reads isScheduledJob from the data object of a job message. A missing data object or invalid
	 * JSON gives false.
	 */
	private Boolean isScheduledJob(String data) {
		Boolean isScheduledJob = false;
		try {
			JSONObject root = new JSONObject(data);
			JSONObject order = root.optJSONObject("data");
			if (order != null) {
				isScheduledJob = order.optBoolean("isScheduledJob", false);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isScheduledJob;
	}

	/**
	 * Returns the system navigation bar size in pixels. It returns 0 when the device has a
	 * hardware menu or back key, or when the dimension resource is missing. Phones in landscape
	 * read the bar width, while tablets read the landscape height.
	 */
	public int getNavBarHeight(Context c) {
		boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		if (!hasMenuKey && !hasBackKey) {
			// Device has nav bar
			Resources resources = getResources();
			int orientation = getResources().getConfiguration().orientation;
			int resourceId;

			if (isTablet(c)) {
				resourceId = resources.getIdentifier((orientation == Configuration.ORIENTATION_PORTRAIT)
						? "navigation_bar_height"
						: "navigation_bar_height_landscape",
						"dimen",
						"android"
						);
			} else {
				resourceId = resources.getIdentifier((orientation == Configuration.ORIENTATION_PORTRAIT)
						? "navigation_bar_height"
						: "navigation_bar_width",
						"dimen",
						"android"
						);
			}

			if (resourceId > 0) {
				return getResources().getDimensionPixelSize(resourceId);
			}
		}
		return 0;
	}

	/**
	 * The large and extra-large screen size classes count as tablets.
	 */
	private boolean isTablet(Context c) {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The success and error listeners both finish the logout locally, so the driver is logged out
	 * even when the server call fails.
	 */
	public void logoutUser() {
		RequestQueue queue = MyTool.getRequestQueue(this);
		String url = MyTool.getApiBase() + "/api/ehailDriverAccept/" + mOrderNo;
		queue.add(new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
			public void onResponse(String response) {
				session.onLogoutSuccess(getApplicationContext());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				session.onLogoutSuccess(getApplicationContext());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userName", session.getUserName());
				params.put("session", session.getSession());
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}
		});
	}

	private void onLogoutFailure(JSONObject response) {
		Toast.makeText(this, response.toString(), Toast.LENGTH_LONG).show();
	}

	/**
	 * Refreshes the profile and vehicle stored in the session. A reply is dropped unless it
	 * parses, carries code 1 and includes a data object. Missing fields fall back to the default
	 * given in each opt call.
	 */
	private void doUserInfo() {
		RequestQueue queue = MyTool.getRequestQueue(this);
		String url = MyTool.getApiBase() + "/api/userInfo";
		queue.add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response == null || response.length() == 0) {
					return;
				}

				JSONObject obj = null;
				JSONObject data = null;
				int code = -1;

				try {
					obj = new JSONObject(response);
				} catch (JSONException jsonE) {
				}
				if (obj == null) {
					return;
				}

				code = obj.optInt("code", -1);
				data = obj.optJSONObject("data");

				if (code != 1 || data == null) {
					return;
				}

				Log.d("Vehicle Type update", "2222");

				String userEmail = data.optString("userEmail", "");
				int organizationId = data.optInt("organizationId", 0);
				String organizationName = data.optString("organizationName", "");
				String organizationPhoto = data.optString("organizationPhoto", "");
				int userId = data.optInt("userId", 0);
				String userRole = data.optString("userRole", "");
				String firstName = data.optString("firstName", "");
				String lastName = data.optString("lastName", "");
				int status = data.optInt("status", 0);
				String profilePhoto = data.optString("photo", "");
				String phone = data.optString("phone", "");
				String vehiclePhone = data.optString("vehiclePhone", "");
				String phoneType = data.optString("phoneType", "");
				String driverLicenseNumber = data.optString("driverLicenseNumber", "");
				String plan = data.optString("plan", "");
				String channel = data.optString("channel", "");
				int vehicleId = data.optInt("vehicleId", 0);
				int vehicleType = data.optInt("vehicleType", 0);
				String make = data.optString("make", "");
				String model = data.optString("model", "");
				String year = data.optString("year", "");
				String licensePlate = data.optString("licensePlate", "");
				int doors = data.optInt("doors", 2);
				int maxPassengers = data.optInt("maxPassengers", 2);
				int currentPassengers = data.optInt("currentPassengers", 0);
				String vehiclePhoto = data.optString("vehiclePhoto", "");
				String vehicleTypeName = data.optString("vehicleTypeName", "");


				Log.d("Vehicle Type update", "New type: " + vehicleType);

				// The job queue is stored as its JSON text, or as an empty string when absent.
				JSONArray jobQueueArray = data.optJSONArray("jobQueue");
				String jobQueue = "";
				if (jobQueueArray != null) {
					jobQueue = jobQueueArray.toString();
				}

				// store in local db
				session.updateLoginSession(userEmail, organizationId, organizationName,
						organizationPhoto, userId, userRole, firstName, lastName,
						profilePhoto, phone, vehiclePhone, phoneType,
						driverLicenseNumber, plan, channel,
						vehicleId, vehicleType, vehiclePhoto,
						vehicleTypeName, jobQueue,
						maxPassengers, currentPassengers);

				// store vehicle info
				session.saveVehicleInfo(make, model, year, licensePlate);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyLog.d("driverAccept error: ", error.toString());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				params.put("userName", session.getUserName());
				params.put("session", session.getSession());

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				return params;
			}
		});

	}

	/**
	 * Posts the last known position with status 2 to api/pos; without a location nothing is sent.
	 * The result is only logged.
	 */
	private void doOffDuty() throws JSONException {
		MyLog.d("DRIVER", "doOffDuty");
		if (mCurrentLocation == null) {
			return;
		}

		MyLog.d("DRIVER", "doOffDuty  11");

		JSONObject postPos = new JSONObject();
		// Longitude goes first, then latitude.
		JSONArray loc = new JSONArray();
		loc.put(mCurrentLocation.getLongitude());
		loc.put(mCurrentLocation.getLatitude());
		postPos.put("loc", loc);
		postPos.put("organizationId", session.getOrganizationId());
		postPos.put("userId", session.getUserId());
		postPos.put("driverName", session.getName());
		postPos.put("channel", session.getChannel());
		postPos.put("status", 2);
		postPos.put("session", session.getSession());
		postPos.put("time", mCurrentLocation.getTime());
		postPos.put("alt", mCurrentLocation.getAltitude());
		postPos.put("spd", mCurrentLocation.getSpeed());
		postPos.put("acc", mCurrentLocation.getAccuracy());
		postPos.put("pro", mCurrentLocation.getProvider());

		PriravexRestClient.postJson("api/pos", postPos, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				MyLog.d("DRIVER", "successfully uploaded position: "
						+ mCurrentLocation + response.toString());
				return;

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				MyLog.d("DRIVER", "failed to upload location: " + throwable.getMessage());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.d("Failed: ", "" + statusCode);
				Log.d("Error : ", "" + throwable);
			}

		});
	}

	public void displayAndUpdateJob(JSONObject job) {

	}

}
