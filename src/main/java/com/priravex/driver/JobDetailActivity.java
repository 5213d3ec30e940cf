/*
 * Shows the job the driver currently holds in the session and lets the driver call the passenger
 * or cancel the job. On each resume it reads the stored job message from SessionManager, wraps it
 * in a Job, and fills the text views and the waypoint list. The waypoint adapter is shared state:
 * it is built empty in onCreate, cleared on every resume and then refilled. The cancel button
 * opens CancelTripActivity for a reason. When that returns OK, the job status goes to the server,
 * the session's job fields are reset, and this screen finishes with RESULT_OK.
 */
package com.priravex.driver;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravex.driver.model.Job;
import com.priravex.driver.model.JobStatus;
import com.priravex.driver.model.OnJSONResponseCallback;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobDetailActivity extends ListActivity implements View.OnClickListener{

	private static final String LOGTAG = "JobDetailActivity";
	/**
	 * Built in messageHandler from the stored message; cancelJob relies on it having been set
	 * there before a cancel result arrives.
	 */
	private Job mJob;
	private TextView mTxtPassengerName;
	private TextView mTxtPickupAddr;
	private TextView mTxtDropoffAddr;
	private TextView mTxtPickupTime;
	private TextView mTxtPassengerNumber;
	private Button mBtnCall;
	private Button mBtnCancel;
    private TextView mTxtIdentifier;
	/**
	 * Full passenger number; callPassenger dials nothing while this is null, even if a local
	 * number exists.
	 */
	private String mPassengerPhone;
	private String mPassengerLocalPhone;
    private String mPassengerCountryPhoneCode;

	private boolean moreJobs = true;
    private String mIdentifier;
	private SessionManager sessionMgr;
    /**
     * Extra key put on the result intent when a cancel finishes this screen; the value sent is
     * always 0.
     */
    public static final String RETURN_REASON = "jobDetail";
    /**
     * Request code for CancelTripActivity, matched again in onActivityResult so that other results
     * are ignored.
     */
    public static final int REQUEST_CODE = 1001; 		///request code

    @Override
	   public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 setContentView(R.layout.activity_job_detail);

	//	screen top
	 setCustomActionBar();
	 sessionMgr = new SessionManager(getApplicationContext());
	 
	 mTxtPassengerName = (TextView) findViewById(R.id.txtPassengerName);
	 mTxtIdentifier = (TextView) findViewById(R.id.txt_identifier);
	 mTxtPickupAddr = (TextView) findViewById(R.id.txt_pickup_address) ;
	 mTxtDropoffAddr = (TextView) findViewById(R.id.txt_dropoff_address) ;
	 mTxtPickupTime = (TextView) findViewById(R.id.txt_pickup_time);
	 mTxtPassengerNumber = (TextView) findViewById(R.id.txt_passenger_num);

	 mBtnCall = (Button) findViewById(R.id.btnCall);
	 mBtnCall.setOnClickListener(this);
	 
	 mBtnCancel = (Button) findViewById(R.id.btnCancel);
	 mBtnCancel.setOnClickListener(this);

     // Starts empty because the job is only read in onResume, which runs after onCreate, so
     // adapter is never null there.
     adapter = new MyWaypointListAdapter(this, new ArrayList<JSONObject>());
     setListAdapter(adapter);

    }
		
    @Override
    public void onResume() {
      super.onResume();

      // populateWaypointsListView appends with addAll, so without this clear every resume would
      // add the same waypoints again.
      adapter.clear();
      moreJobs = true;
      
    	String message = sessionMgr.getMessage();
	 	// A job is shown only when an order number is stored and the message has more than one
	 	// character; otherwise the views keep their layout defaults.
	 	if(sessionMgr.getOrderNo()!=0 && message.length()>1){
	 		JSONObject j;
			try {
				j = new JSONObject(message);
				// The job may arrive wrapped in a "data" object or as the top-level object; the
				// else branch treats the whole message as the job.
				JSONObject p = j.optJSONObject("data");

				if (p!=null) {
					messageHandler(p);
				}else{
					JSONObject m = new JSONObject(message);
					if(m!=null)
						messageHandler(m);
					
					
				}

			} catch (JSONException e) {
				// A malformed message is only logged, leaving the screen unfilled.
				e.printStackTrace();
			}
			
	 	}
    }

    
    //clean up current job and set driver status according to shift
    private void clearJob(){
        // Resets the order number, message and status, so the next onResume finds no job to show.
        sessionMgr.setOrderNo(0);
        sessionMgr.setMessage("");
        sessionMgr.setOrderStatus(0);

        // The status flag after a job depends on the shift: 0 while a shift is on, 2 otherwise.
        if(sessionMgr.getShift()){
            sessionMgr.setStatusFlag(0);
        }else {
            sessionMgr.setStatusFlag(2);
        }
        sessionMgr.setArrivePickupTime(0);

        sessionMgr.setPickupLon(0.0);
        sessionMgr.setPickupLat(0.0);

    }

    private void cancelJob(int reason){

        // Reason 0 reports DRIVER_CANCEL and 1 reports NO_SHOW; any other value sends nothing and
        // keeps the session job.
        if(reason==0){
            mJob.updateServer(JobStatus.DRIVER_CANCEL, sessionMgr.getSession(), new OnJSONResponseCallback() {
                @Override
                public void onJSONResponse(boolean success, JSONObject response) {

                }
            });

            // The session is cleared right after updateServer is called, without looking at the
            // callback's success flag or response.
            clearJob();

        }else if(reason==1){
            mJob.updateServer(JobStatus.NO_SHOW, sessionMgr.getSession(), new OnJSONResponseCallback() {
                @Override
                public void onJSONResponse(boolean success, JSONObject response) {

                }
            });

            clearJob();
        }
    }
    
	   @Override
	   public void onClick(View v) {
	       switch (v.getId()) {      
	           case R.id.btnCall:
	          	 callPassenger();
	        	 break;
               case R.id.btnCancel:
               {
          	       // The chosen reason comes back in onActivityResult under the "cancelReason"
          	       // extra.
          	       Intent intent = new Intent(getApplicationContext(), CancelTripActivity.class);
          	       startActivityForResult(intent,REQUEST_CODE);
               }
	        	 break;

	       }		
	   }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
         // check if the request code is same as what is passed
        if(requestCode==REQUEST_CODE && resultCode==RESULT_OK){
            MyLog.d("JobDetail","cancel order clicked ");

            // A missing extra defaults to 0, which cancelJob treats as a driver cancel.
            int reason = data.getIntExtra("cancelReason",0);
            cancelJob(reason);
            Intent i = new Intent();
            i.putExtra(RETURN_REASON, 0);
            // The caller gets RESULT_OK with RETURN_REASON 0. Leaving through the back button
            // calls finish() without setResult, so the caller gets RESULT_CANCELED.
            setResult(RESULT_OK, i);
            finish();

        }

    }

    //call the passenger
	   private void callPassenger(){
	      if(mPassengerPhone!=null){

	    	  //check for local phone which is not intl. format
	    	  String phone = mPassengerLocalPhone;
	    	  // The local number is used only when the passenger's country code equals the
	    	  // driver's. For example, with the driver on "1" and the passenger on "44", the full
	    	  // number is dialled instead.
	    	  if (!sessionMgr.getCountryPhoneCode().equals(mPassengerCountryPhoneCode))
	    		  phone = mPassengerPhone;

              // An empty or missing local number also falls back to the full number, which is
              // known to be non-null here.
              if(phone==null || phone.isEmpty())
                  phone = mPassengerPhone;

	    	  // ACTION_CALL places the call directly rather than opening the dialer.
	    	  Intent callIntent=new Intent(Intent.ACTION_CALL);
              callIntent.setData(Uri.parse("tel:"+phone));
              startActivity(callIntent);
	        }
	    }
	    
	    //parse job message and fill the views
	    private void messageHandler(JSONObject dataObject) {
	    	 mJob = new Job(dataObject);
	    	 // MyTool.getIdentifier derives the text shown in the identifier view from the whole
	    	 // job.
	    	 mIdentifier = MyTool.getIdentifier(mJob);

	    	 mTxtPassengerName.setText(mJob.getPassengerName());
	    	 mPassengerPhone = mJob.getPassengerPhone();
	    	 mPassengerLocalPhone = mJob.getPassengerLocalPhone();
            mPassengerCountryPhoneCode = mJob.getPassengerCountryPhoneCode();
            mTxtIdentifier.setText(mIdentifier);
            mTxtPickupAddr.setText( mJob.getPickupAddr());
	    	 if(!"priravex".equals("allpro")) {
                 mTxtDropoffAddr.setText(mJob.getDestAddr());

                 //vehicle types 32-36 show note and recipient details
                 if (String.valueOf(mJob.getVehicleType()).equals("32") ||
                         String.valueOf(mJob.getVehicleType()).equals("33")  ||
                         String.valueOf(mJob.getVehicleType()).equals("34")  ||
                         String.valueOf(mJob.getVehicleType()).equals("35")  ||
                         String.valueOf(mJob.getVehicleType()).equals("36")  ){

                     String text = getResources().getString(R.string.note1) + mJob.getInfo();

                     if (mJob.getRecipientName()!=null && mJob.getRecipientName().length()>1)
                         text += getResources().getString(R.string.recipient) + mJob.getRecipientName();
                     if (mJob.getRecipientPhone()!=null && mJob.getRecipientPhone().length()>1)
                         text += getResources().getString(R.string.recipient_phone) + mJob.getRecipientPhone();

                     mTxtPassengerNumber.setText(text);
                 }else {

                     // Other vehicle types show the passenger count, and add the note only when
                     // the info is longer than one character.
                     if (mJob.getInfo() != null && mJob.getInfo().length()>1)
                         mTxtPassengerNumber.setText(getResources().getString(R.string.label_passenger_number) + String.valueOf(mJob.getPassengerNumber())+". Note:" + mJob.getInfo());
                     else
                         mTxtPassengerNumber.setText(getResources().getString(R.string.label_passenger_number) + String.valueOf(mJob.getPassengerNumber()));
                 }

             }else {
                 mTxtPassengerNumber.setText(getResources().getString(R.string.note1) + mJob.getInfo());

             }
	    	 
		     String pickupTime = mJob.getPickupTime();
             // This parser takes the ISO forms with or without fraction of seconds. The result is
             // converted to the device's default zone, so the shown time is local to the phone.
             DateTime dt = ISODateTimeFormat.dateTimeParser().parseDateTime(pickupTime);
             // Formats as a 12-hour time with AM/PM marker, the unpadded month, the two-digit day
             // and a short weekday name. For example, 14:05 becomes "02:05 PM" followed by the
             // date part.
             DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm a M/dd E");
             String str = dt.toString(fmt);
             mTxtPickupTime.setText(str);
		     mJob.getDepenents();

             JSONArray waypoints = mJob.getWaypoints();
             // A job without waypoints leaves the list empty, since onResume already cleared it.
             if (waypoints!=null)
                 populateWaypointsListView(waypoints);
	 	   
	    }

	    private MyWaypointListAdapter adapter;
	    
	    private void populateListView(JSONArray dependents){
	    	JSONObject[] depens;
	    	depens = new JSONObject[dependents.length()];
	    	for (int i=0; i<dependents.length();i++){
	    		try {
					JSONObject obj = dependents.getJSONObject(i);
					depens[i]=obj;
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}	
	    	adapter.addAll(depens);	    	
	    	adapter.notifyDataSetChanged();
	    
	    }

 	    private void populateWaypointsListView(JSONArray wayPoints){
	    	JSONObject[] wpObjects;
	    	wpObjects = new JSONObject[wayPoints.length()];
	    	// Copies each array entry by index into a plain array so that addAll can append them
	    	// all in one call.
	    	for (int i=0; i<wayPoints.length();i++){
	    		try {
                    JSONObject obj = wayPoints.getJSONObject(i);
                    wpObjects[i]=obj;
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}	
            adapter.addAll(wpObjects);
	    	// Tells the ListView to redraw with the appended rows.
	    	adapter.notifyDataSetChanged();
	    
	    }

	    
	    /**
	     * Backs the activity's list; each item is one waypoint JSON object.
	     */
	    private class MyWaypointListAdapter extends ArrayAdapter<JSONObject> {
	    	private final Context context;
	    	
	    	public MyWaypointListAdapter(Context context, List<JSONObject> wpObjects) {
	    		super(context, R.layout.waypoint, wpObjects);
				this.context = context;
	    	}

	    	
	    	public void populateWaypointItemView(View view, JSONObject wpObject) {
	    		
	    		String location = wpObject.optString("location");
	    		// optInt yields 0 when "stop" is missing, so the label then reads "Stop 0"; a
	    		// missing "location" shows as an empty string.
	    		Integer stop = wpObject.optInt("stop");
	    		TextView t2 = (TextView) view.findViewById(R.id.label_stop);
	    		t2.setText("Stop "+ stop);
	    		t2 = (TextView) view.findViewById(R.id.txt_location);
	    		t2.setText(location);

	    	}

        @Override
	    	public View getView(int position,View convertView, ViewGroup parent) {
	    		LayoutInflater layoutInflater = (LayoutInflater) context
	      	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		// Inflates a fresh waypoint row for every position and fills it from that
	    		// position's JSON object; convertView is not reused.
	    		View rowView = layoutInflater.inflate(R.layout.waypoint, parent, false);
	    		JSONObject wpObject = getItem(position);
	    		populateWaypointItemView(rowView, wpObject);
	    		return rowView;
	    	}
	    }
	    
	    private class MyListAdapter extends ArrayAdapter<JSONObject> {
	    	private final Context context;
	    	
	    	public MyListAdapter(Context context, List<JSONObject> depenObjects) {
	    		super(context, R.layout.waypoint, depenObjects);
				this.context = context;
	    	}
	    	
	    	public void populateDependentItemView(View view, JSONObject depenObject) {
	    		
	    		String name = depenObject.optString("firstName");
	    		String lastName = depenObject.optString("lastName");
	    		String height = depenObject.optString("height");
	    		String birthDate = depenObject.optString("birthDate");
	    		String phone = depenObject.optString("phone");
	    		final String photo = depenObject.optString("photo");
	    		String medInfo = depenObject.optString("medicalInfo");
	    		
	    		TextView t2 = (TextView) view.findViewById(R.id.txt_name);
	    		t2.setText(name +" "+lastName);
	    		
	    		t2 = (TextView) view.findViewById(R.id.txt_height);
	    		t2.setText(height);
	    		
	    		t2 = (TextView) view.findViewById(R.id.txt_birthDate);
	    		t2.setText(birthDate);	    		

	    		t2 = (TextView) view.findViewById(R.id.txt_phone);
	    		t2.setText(phone);
	    		
	    		t2 = (TextView) view.findViewById(R.id.txt_medicalInfo);
	    		t2.setText(medInfo);	    		

	    		final ImageView passImg = (ImageView) view.findViewById(R.id.img_dependent);   					 
	    		
	    		   runOnUiThread(new Runnable() {
	   	   	        @Override
	   	   	        public void run() {
	   	   	        	MyTool.loadImage(photo, passImg, "180", "180");
	   	   	        }
	   	   	    });
	    	}
	    	
	    	@Override
	    	public View getView(int position,View convertView, ViewGroup parent) {
	    		LayoutInflater layoutInflater = (LayoutInflater) context
	      	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		View rowView = layoutInflater.inflate(R.layout.dependent_item_view, parent, false);
	    		JSONObject depenObject = getItem(position);
	    		populateDependentItemView(rowView, depenObject);
	    		return rowView;
	    	}   	
	       
	    }


	    private void setCustomActionBar() {	 		

	 		// Custom action bar on top 	 		
	    	TextView actionbarTitle = ((TextView) findViewById(R.id.actionbarTitle)) ;
	    	actionbarTitle.setText(R.string.title_activity_trip_detail);	
	 		
	 		Button actionbarLeftButton = ((Button) findViewById(R.id.actionbar_left_button)) ;
	 		actionbarLeftButton.setVisibility(View.VISIBLE);
	 		actionbarLeftButton.setText(R.string.button_back);
	 		// The drawable is read from the application context's resources, so it follows the app
	 		// theme rather than the activity's.
	 		Drawable img = getApplicationContext().getResources().getDrawable( R.drawable.back);
	 		// setCompoundDrawables draws using the drawable's own bounds, so the icon is sized to
	 		// 60 by 60 pixels here before it is attached.
	 		img.setBounds(0, 0, 60, 60);
	 		actionbarLeftButton.setCompoundDrawables( img, null, null, null);			 		
	 		
	 		actionbarLeftButton.setOnClickListener(new View.OnClickListener() {
	 	       @Override
	 	       public void onClick(View v) {
	 	    	   // Closes the screen without a result, unlike the cancel path.
	 	    	   finish();
	 	       }		
	 	   	}); 
	 		
		}   
	    


	
}
