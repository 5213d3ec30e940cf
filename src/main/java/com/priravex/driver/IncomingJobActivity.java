/*
 * Shows one incoming job offer and lets the driver accept or decline it before a countdown runs
 * out. onCreate parses the job JSON passed in the intent, fills the pickup labels, pins the pickup
 * point on a Mapbox map, posts a sounding notification and starts two timers: one closes the
 * screen after 25 seconds and one removes the notification after 10. Accept and Decline each send
 * a Volley PUT for mOrderNo, and only a successful reply writes the outcome into SessionManager,
 * cancels both timers and finishes. SessionManager's ongoing-message flag is set on entry and
 * cleared by a decline, the countdown end or onStop. A GoogleApiClient started in onStart feeds
 * fused location updates into mCurrentLocation.
 */
package com.priravex.driver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.priravex.driver.model.Job;
import com.priravex.driver.model.JobStatus;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingJobActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	private static final String TAG = "Driver:MessageActivity";
	
	GoogleMap googleMap;
	
	private Marker mCarMarker;
	private Marker mPickupMarker;
    /**
     * Zoom level for the camera that centres on the pickup pin once the map is ready.
     */
    final float defaultZoom = 16;
	
	LocationManager locationManager; 
	
	public static final String NOTIFICATION_CHANNEL_ID = "1001";
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    /**
     * Half of the 5000 ms interval, so fused location may deliver updates as often as every 2500
     * ms.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    public static final long NOTIFICATION_INTERVAL= 10000;
    /**
     * Lifetime of the offer screen: animatedUiHomePage counts this down and finishes the activity
     * at zero, while the notification is cancelled earlier, after NOTIFICATION_INTERVAL.
     */
    public static final long WAIT_INTERVAL= 25000;
    /**
     * Every post and cancel uses this one ID, so a new offer replaces the previous notification
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1001; 
    
    public static final int MSG_NEW_DISPATCH = 1;
	public static final int MSG_NEW_EHAIL = 2;
	public static final int MSG_EHAIL_JOB_TAKEN = 3;
	public static final int MSG_EHAIL_CUSTOMER_CANCEL = 4;
	public static final int MSG_EHAIL_JOB_STUCK = 5;
	
	
	protected GoogleApiClient mGoogleApiClient;
	protected LocationRequest mLocationRequest;
	protected Location mCurrentLocation;
	/**
	 * Set to true in onCreate before the client connects, so onConnected and onResume both start
	 * location updates.
	 */
	protected Boolean mRequestingLocationUpdates;
	
	
    private ProgressBar mCircularProgressBar;
    private CountDownTimer mCountDownTimer;
    /**
     * Separate timer that only removes the notification; the countdown in mCountDownTimer drives
     * the visible progress.
     */
    private CountDownTimer mCountDownTimer1;
    private TextView mProgressText;
    
    private SessionManager mSessionMgr;
	   
	private MapView mapView;
	
	/**
	 * Stays 0 until the job is parsed; both request URLs end with this number.
	 */
	private int mOrderNo = 0;
	
	private Job mJob;
	
	/**
	 * Raw JSON of the offer, kept so a successful accept can store it in the session unchanged.
	 */
	private String mMsg;
	
	private Button mAcceptButton;
	private Button mDeclineButton;
	
	private TextView mTxtIdentifier;
	private TextView mTxtPickupAddr;
	private TextView mTxtPickupTime;
	private TextView mTxtDropoffAddr;
	
	private ProgressBar mProgressBar;
	
	/**
	 * Threshold in minutes for isClosePickupTime; a pickup due within 30 minutes, or already past,
	 * counts as close.
	 */
	public static final int PICKUPTIME_RANGE=30;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incoming_job);
		
		mSessionMgr = new SessionManager(getApplicationContext());
		
		
		
		mSessionMgr.getOrderNo();
		// Marks an offer as on screen; a successful decline, the end of the countdown and onStop
		// clear it again.
		mSessionMgr.setHasOngoingMessage(true);
		

		setCustomActionBar();
		setUpMapIfNeeded();
		// Must be true before buildGoogleApiClient, because onConnected reads it to decide whether
		// to start updates.
		mRequestingLocationUpdates = true;

		
		buildGoogleApiClient();
		
		
		Intent intent = getIntent();
		mMsg = intent.getStringExtra("JOB_JSON_STRING");
		MyLog.d("DisplayMessageActivity msg:", mMsg.toString());
		
		JSONObject json=null;
		try {
			json = new JSONObject(mMsg);
		} catch (JSONException e) {
			e.printStackTrace();
			
			// Finishing here returns before any view, timer or map is set up, so onDestroy finds
			// the timers and mapView still null and skips them.
			finish();
			return;
		}
		
		mAcceptButton = (Button) findViewById(R.id.accept_button);
		mDeclineButton = (Button) findViewById(R.id.reject_button);
		
		
		mTxtIdentifier = (TextView) findViewById(R.id.txt_identifier);
		mTxtPickupAddr = (TextView) findViewById(R.id.txt_pickup_address);
		mTxtPickupTime = (TextView) findViewById(R.id.txt_pickup_time);
		
		mCircularProgressBar = (ProgressBar) findViewById(R.id.myProgress);
		mProgressText = (TextView) findViewById(R.id.text_onbar);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		// Posted before the job is parsed, so the sound and alert do not depend on the job
		// content.
		generateNotification();
		
			// The job body sits under the "data" key of the intent JSON; mJob must be set before
			// the map callback and displayJob read it.
			mJob = new Job(json.optJSONObject("data"));
		
			mOrderNo = mJob.getOrderNo();
			
			
			mapView = (MapView) findViewById(R.id.mapView);
			
			
			// MapView needs its host's lifecycle calls forwarded; onStart, onResume, onPause,
			// onStop and onDestroy pass on the rest, each guarded because mapView may be unset.
			mapView.onCreate(savedInstanceState);

			mapView.getMapAsync(new OnMapReadyCallback() {
			    @Override
			    public void onMapReady(MapboxMap mapboxMap) {

			    	// The array holds longitude first and latitude second, so the two values are
			    	// swapped when the LatLng is built; any other length skips the pin and camera
			    	// move.
			    	double[] pickupLoc = mJob.getPickupLoc();
			    	if (pickupLoc != null && pickupLoc.length == 2) {
			    	double lon = pickupLoc[0];
			    	double lat = pickupLoc[1];
			    			
			        CameraPosition cameraPosition = new CameraPosition.Builder()
	                .target(new LatLng(lat, lon))
	                .zoom(defaultZoom)
	                .build();
	        
		        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));  
		        
		        
		        Icon markerIcon = IconFactory.getInstance(IncomingJobActivity.this).fromResource(R.drawable.home_mappin);


		        // Removes any earlier annotations so only the single pickup pin remains.
		        mapboxMap.clear();
		      
		        MarkerViewOptions options = new MarkerViewOptions()
	            .position(new LatLng(lat, lon));

		        mapboxMap.addMarker(options.icon(markerIcon));
			    	}
			        
			    }
			});
			

		
			displayJob();
			
		
		MyLog.d("DisplayMessageActivity msg1:", mSessionMgr.getMessage());
	  
	    // Both timers start only after the job is shown; each keeps running until its onFinish or
	    // until accept, decline or onDestroy cancels it.
	    animatedUiHomePage(WAIT_INTERVAL);
	    
	    notificationTimer(NOTIFICATION_INTERVAL);
	    
	    

	    mAcceptButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				driverAccept();
			}
		});
	    
	    mDeclineButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				driverReject();
			}
		});

		MyLog.d("DisplayMessageActivity: ", "666");

	}
	/**
	 * The label from the job flags, ending with the vehicle name; MyTool builds it for every screen.
	 */
	private String getIdentifier() {
		return MyTool.getIdentifier(mJob);
	}
	private void displayJob() {

		// Called from onCreate on the main thread, so runOnUiThread runs the body straight away
		// rather than queueing it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			
				mTxtIdentifier.setText(getIdentifier());
				
				mTxtPickupAddr.setText(mJob.getPickupAddr());
	
				String pickupTime = mJob.getPickupTime();
				
				MyLog.d("IncomingJobActivity pickupTime:", pickupTime);
				
		        // The string must be an ISO date-time, with or without fraction of seconds, or
		        // parseDateTime throws. The instant is shown in the device's default zone, not the
		        // offset in the string.
		        DateTime dt = ISODateTimeFormat.dateTimeParser().parseDateTime(pickupTime);
		        // Renders a 12-hour time with AM/PM, the month without padding, a two-digit day
		        // and the short weekday name.
		        DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm a M/dd E");
		        
		        pickupTime = dt.toString(fmt);
		        
		        MyLog.d("IncomingJobActivity pickupTime display:", pickupTime);
		        
		        mTxtPickupTime.setText(pickupTime);
				
			}
		});
	}
	
	private void driverAccept(){
		mProgressBar.setVisibility(View.VISIBLE);
		// Blocks all taps while the request is pending so Accept or Decline cannot be sent twice.
		// The flag stays set until the activity finishes, or until a failed request lets the
		// driver try again.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, 
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		RequestQueue queue = MyTool.getRequestQueue(this);

		// Accept goes to its own endpoint keyed by the order number, unlike decline, which sets a
		// status on the generic job-status endpoint.
		String url = MyTool.getApiBase() + "/api/ehailDriverAccept/"+mOrderNo;

		// The response body is never read; reaching onResponse means the server answered with
		// success, and that alone commits the accept locally.
		StringRequest postRequest = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mProgressBar.setVisibility(View.GONE);
			

			

				// The order number is stored as both the order and the current order, and also as
				// the status flag below, so other screens can pick up the accepted job.
				mSessionMgr.setOrderNo(mOrderNo);
				mSessionMgr.setCurrentOrderNo(mOrderNo);
				
				
				// An immediate job is stored as STARTED right away, while a scheduled job is
				// stored as ACCEPTED and waits for the driver to start it from Trips.
				if (!mJob.getIsScheduledJob()) {
					mSessionMgr.setOrderStatus(JobStatus.STARTED.getCode());
				} else {
					mSessionMgr.setOrderStatus(JobStatus.ACCEPTED.getCode());
				}
				
				mSessionMgr.setMessage(mMsg);
				mSessionMgr.setStatusFlag(mOrderNo);
				
				if (mJob.getIsScheduledJob()) {
					Toast.makeText(getApplicationContext(), "Scheduled job booked, please click Trips menu to start the job", Toast.LENGTH_LONG).show();
				} 
				
				// Both timers are cancelled and nulled before finish so the countdown's onFinish
				// cannot run afterwards and clear the ongoing-message flag.
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
				
				if (mCountDownTimer1 != null) {
					mCountDownTimer1.cancel();
					mCountDownTimer1 = null;
				}
				

				
				// For shuttle vehicles the driver record is refreshed with the stored user name
				// and session after an accept.
				if (MyTool.isShuttle(mJob.getVehicleType())) {
					
					String userName = mSessionMgr.getUserName();
					String session = mSessionMgr.getSession();
					
					mSessionMgr.updateDriverInfo(userName, session);
				}
				
				finish();

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// error
				MyLog.d("driverAccept error: ", error.toString());
				requestFailed();
			}
		}) {
			// Volley sends these pairs as the form-encoded body of the PUT; the driver is
			// identified by user ID and session token rather than by headers.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("driverId", Integer.toString(mSessionMgr.getUserId())); 
				params.put("session", mSessionMgr.getSession()); 

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				return params;
			}
		};
		queue.add(postRequest);
	}
	
	private void driverReject() {
		mProgressBar.setVisibility(View.VISIBLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, 
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		RequestQueue queue = MyTool.getRequestQueue(this);

		String url = MyTool.getApiBase() + "/api/jobStatus/"+mOrderNo;

		StringRequest postRequest = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mProgressBar.setVisibility(View.GONE);
				
				// A successful decline clears every trace of the offer from the session: no
				// ongoing message, order number 0 and an empty stored message.
				mSessionMgr.setHasOngoingMessage(false);
				mSessionMgr.setOrderNo(0);
				mSessionMgr.setMessage("");
				// The status flag becomes 0 when getShift is true and 2 otherwise; the rest of the
				// app reads these values.
				if (mSessionMgr.getShift()) {
					mSessionMgr.setStatusFlag(0);
				} else {
					mSessionMgr.setStatusFlag(2);
				}
				
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
				
				if (mCountDownTimer1 != null) {
					mCountDownTimer1.cancel();
					mCountDownTimer1 = null;
				}
				
				finish();

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// error
				MyLog.d("driverReject error: ", error.toString());
				requestFailed();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("driverId", Integer.toString(mSessionMgr.getUserId())); 
				params.put("session", mSessionMgr.getSession()); 


				// The decline is expressed as the REJECTED status code sent with the driver ID and
				// session.
				params.put("orderStatus", Integer.toString(JobStatus.REJECTED.getCode()));

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				return params;
			}
		};
		queue.add(postRequest);
	}
	
	/**
	 * Takes the spinner and the touch block away again, so Accept or Decline can be tapped once more.
	 */
	private void requestFailed() {
		mProgressBar.setVisibility(View.GONE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		Toast.makeText(getApplicationContext(), "Network failure, please try again", Toast.LENGTH_SHORT).show();
	}

	private String getDisplayText() {
		// A job counts as flat rate when its total amount is above zero.
		boolean isFlatRateJob = false;

		if (mJob.getTotalAmount() > 0) {
			isFlatRateJob = true;
		}

		boolean isPrepaid = mJob.getIsPrepaid();
		
		String identifier="";
		
		// Example: total 25 and prepaid gives "Prepaid Flat Rate"; order 42 with vehicle "Sedan"
		// then yields "#42 Sedan. (Prepaid Flat Rate) " followed by the display pickup address.
		if (isFlatRateJob && isPrepaid) {
			identifier = "Prepaid Flat Rate"; 
		} else if (isFlatRateJob) {
			identifier = "Flat Rate";
		} else if (isPrepaid) {
			identifier = "Prepaid";
		}
		
		String vehicleName = mJob.getVehicleName();
		
		String text =  "#" + mJob.getOrderNo() + " " + vehicleName+ ".";
		
		// Every label set above is longer than one character, so this only tests whether a label
		// was chosen; with none the text is "#42 Sedan. " plus the address.
		if (identifier.length()>1) {
			text =  text + " (" + identifier + ") ";
		} else {
			text = text + " ";
		}
		
		text += mJob.getDisplayPickupAddr();
		
		return text;

	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		if (mapView != null) {
			mapView.onStart();
		}
		// Connecting here rather than in onCreate pairs with the disconnect in onStop, so updates
		// run only while the activity is started.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
		
		// Updates restart here only when the client is already connected; on the first start the
		// connection is still pending and onConnected starts them instead.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			if (mRequestingLocationUpdates) {
				startLocationUpdates();
	            if (mCurrentLocation != null) {
				
					displayLocationOnMap(mCurrentLocation);
	            }
			}
		}
	}

	@Override
	public void onPause() {
		// Removes the alert as soon as the screen loses the foreground, even if the 10-second
		// timer has not yet fired.
		cancelNotification();
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
        
    	// Runs on every stop, including when another activity covers this one, so the flag no
    	// longer reports an open offer once the screen is hidden.
    	mSessionMgr.setHasOngoingMessage(false);
    	
        // Updates are removed before disconnecting because removeLocationUpdates needs a connected
        // client.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving with Back answers nothing, so the countdowns stop here; a late onFinish would
		// clear the ongoing-message flag that a newer offer has set.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		if (mCountDownTimer1 != null) {
			mCountDownTimer1.cancel();
		}
		if (mapView != null) {
			mapView.onDestroy();
		}
	}
	
	private void animatedUiHomePage(final long millisUntilFinished) {
        // Ticks every 500 ms over the given span; with 25000 the first tick shows about 24 seconds
        // left.
        mCountDownTimer= new CountDownTimer(millisUntilFinished, 500) {
            @Override

            public void onTick(long millisUntilFinished) {
                // Integer division truncates to whole seconds, so two ticks in a row can show the
                // same value, e.g. 24500 and 24000 ms both show 24.
                long progress = millisUntilFinished / 1000;

                mCircularProgressBar.setProgress((int)progress);
                // Takes the seconds modulo 60 and pads to two digits, so 7 seconds left reads
                // "07".
                mProgressText.setText(String.format("%02d", (progress%60)));
            }

            @Override

            public void onFinish() {
            	// Reaching zero closes the offer without sending any reply to the server.
            	mSessionMgr.setHasOngoingMessage(false);
            	
            	finish();
            	
            }
        }.start();
    }
	
	private void notificationTimer(final long millisUntilFinished) {

        
        // The tick does nothing; only onFinish matters, removing the notification after the given
        // delay.
        mCountDownTimer1= new CountDownTimer(millisUntilFinished,500) {
            @Override

            public void onTick(long millisUntilFinished) {
            }

            @Override

            public void onFinish() {
            	cancelNotification();
            	
            }
        }.start();
    }
	
	private boolean isClosePickupTime(String pickupTime) {		
		
	    // Parses the ISO pickup time and compares it with the current time in UTC; both are
	    // instants, so the zones do not change the difference.
	    DateTime d1 = ISODateTimeFormat.dateTimeParser().parseDateTime(pickupTime);
	    DateTime d2 = new DateTime (DateTimeZone.UTC);
               
        int days = Days.daysBetween(d2, d1).getDays();
        // Whole hours and minutes are reduced to their remainder after days and hours, then
        // recombined below into total minutes.
        int hours = Hours.hoursBetween(d2, d1).getHours() % 24;
        int minutes = Minutes.minutesBetween(d2, d1).getMinutes() % 60;
        
        // Example: pickup 2 h 30 min ahead gives days 0, hours 2, minutes 150 % 60 = 30, total
        // 150, which exceeds 30 and returns false; 90 minutes in the past gives -60 - 30 = -90 and
        // returns true.
        minutes = days * 24 * 60 + hours * 60 + minutes;
        
        MyLog.d("pickupTime", pickupTime);
        MyLog.d("currentTime", d2.toString());

        MyLog.d("isClosePickupTime", String.valueOf(minutes));
	    
        return (minutes <= PICKUPTIME_RANGE);
    }
	
	private void generateNotification() {
		
		// Create a Notification
		String sound = "android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.gentle;
		final Uri soundUri = Uri.parse(sound);
		
			NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Android 8 requires a notification channel
			if (Build.VERSION.SDK_INT >= 26) {
			    // On Android 8 and later, sound, lights and vibration belong to the channel; once
			    // a channel exists, re-creating it with the same ID does not change those
			    // settings.
			    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
			            "Incoming Job", NotificationManager.IMPORTANCE_HIGH);
		        AudioAttributes audioAtt = new AudioAttributes.Builder()
		        		.setUsage(AudioAttributes.USAGE_NOTIFICATION)
		                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
		                .build();
			    channel.setSound(soundUri, audioAtt);
			    channel.setDescription("new order");
			    channel.enableLights(true);
			    channel.setLightColor(Color.RED);
			    // Starts at once, vibrates 1000 ms, pauses 500 ms, then vibrates another 1000 ms.
			    channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
			    channel.enableVibration(true);
			    
			 
			    notificationManager.createNotificationChannel(channel);
			    // Auto-cancel removes the notification when tapped; otherwise the 10-second timer
			    // or onPause removes it.
			    notificationManager.notify(NOTIFICATION_ID, new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
			            .setSmallIcon(R.mipmap.ic_launcher)
			            .setContentTitle("New Order")
			            .setContentText("Please accept")
			            .setAutoCancel(true)
			            .build());
			    
			} else {
				// Before Android 8 there are no channels, so the sound and maximum priority are
				// set on the notification itself.
				notificationManager.notify(NOTIFICATION_ID, new Notification.Builder(getApplicationContext())
			            .setSmallIcon(R.mipmap.ic_launcher)
			            .setContentTitle("New order")
			            .setContentText("Please accept")
			            .setAutoCancel(true)
			            .setPriority(Notification.PRIORITY_MAX)
			            .setSound(soundUri)
			            .build());

			}
}
	
	private void cancelNotification() {
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		notificationManager.cancel(NOTIFICATION_ID);
	}

	
	private void setCustomActionBar() {
		TextView actionBarTitle = (TextView)findViewById(R.id.actionbarTitle);
		actionBarTitle.setText(R.string.title_activity_message);
	}

	private void setUpMapIfNeeded() {
		
		// Fetches the LocationManager only once and keeps it for the activity's lifetime.
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
		}
	}
	
	protected synchronized void buildGoogleApiClient() {
		Log.i(TAG, "Building GoogleApiClient");
		// This activity acts as both the connection callbacks and the failure listener; building
		// the client does not connect it, which happens in onStart.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		
		createLocationRequest();
	}
	
	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
	    // Asks for high-accuracy fixes every 5000 ms, accepting them as often as every 2500 ms.
	    mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
	    mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
	    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}
	protected void startLocationUpdates() {
	    LocationServices.FusedLocationApi.requestLocationUpdates(
	            mGoogleApiClient, mLocationRequest, this);
	}
	
	protected void stopLocationUpdates() {
	    LocationServices.FusedLocationApi.removeLocationUpdates(
	            mGoogleApiClient, this);
	}
	
	@Override
	public void onConnected(Bundle dataBundle) {
		Log.i(TAG, "Connected to GoogleApiClient");

		// If the initial location was never previously requested, take the last known one
		if (mCurrentLocation == null) {
			// The last known fix is only a starting value, taken when no location has arrived yet;
			// later fixes come through onLocationChanged.
			mCurrentLocation = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
			
		}

		if (mRequestingLocationUpdates) {
			startLocationUpdates();
		}
	}
	
	private void displayLocationOnMap(Location location) {
			
		
		double lat = location.getLatitude();
		double lon = location.getLongitude();

		com.google.android.gms.maps.model.LatLng loc = new com.google.android.gms.maps.model.LatLng(lat, lon);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are ignored, so mCurrentLocation keeps its previous value.
		if (location != null) {
			mCurrentLocation = location;
            MyLog.d(TAG, "get a new location");
            displayLocationOnMap(mCurrentLocation);
		}
	}
	
	@Override
	public void onConnectionSuspended(int i) {
		Log.i(TAG, "Connection suspended");
		// Reconnects right away whenever the connection is suspended.
		mGoogleApiClient.connect();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only logs the error code; the activity keeps running without location updates.
		Log.i(TAG,
				"Connection failed: ConnectionResult.getErrorCode() = "
						+ result.getErrorCode());
	}

}
