package com.priravex.driver.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.Time;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.priravex.driver.util.MyLog;

/**
 * Holds a wake lock and, once Play services connects, has fused location updates delivered as
 * broadcasts to LocationReceiver.
 */
public class BackgroundLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "BackgroundLocationService";

    IBinder mBinder = new LocalBinder();

    protected GoogleApiClient mGoogleApiClient;

    private PendingIntent mLocationIntent;

    private PowerManager.WakeLock wakeLock;

    public static final String PRIMARY_NOTIF_CHANNEL = "default";
    public static final int PRIMARY_FOREGROUND_NOTIF_SERVICE_ID = 1001;

    /*
     * Define a request code to send to Google Play services
     */
    private final static int
            CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /*
     * Flag that indicates whether a connection attempt is currently in progress
     */
    private boolean mInProgress;

    // Define an object that holds accuracy and frequency parameters
    private LocationRequest mLocationRequest;

    private Boolean servicesAvailable = false;

    @Override
    public void onCreate() {

        super.onCreate();

        MyLog.d(TAG, "onCreate");

        // It's always on
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        // A partial wake lock keeps the CPU running with the screen off. It is acquired only here
        // and released only in onDestroy, so each create must be matched by a destroy.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNotSleep");
        wakeLock.acquire();

        mInProgress = false;

        // Play services availability is checked once, at creation. If it is false, onStartCommand
        // never connects and onDestroy skips the disconnect.
        servicesAvailable = servicesConnected();

        /*
         * Create a new location client, using the enclosing class to
         * handle callbacks.
         */
        buildGoogleApiClient();

        // From Android 8, a started service must call startForeground promptly. The channel has low
        // importance (Android 8.1 refuses a foreground notification on a channel with none) and
        // secret lockscreen visibility. Creating an existing channel id again does not change its
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelName =  PRIMARY_NOTIF_CHANNEL;
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel =
                    new NotificationChannel(channelName, channelName, importance);
            mChannel.setLightColor(Color.TRANSPARENT);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mNotificationManager.createNotificationChannel(mChannel);

            Notification notification = new Notification.Builder(this, channelName)
                    .build();

            startForeground(PRIMARY_FOREGROUND_NOTIF_SERVICE_ID, notification);


        }
    }

    protected synchronized void buildGoogleApiClient() {

        MyLog.i(TAG, "Building GoogleApiClient");

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Updates arrive about every 7 s and never faster than every 5 s, at high accuracy.
        mLocationRequest.setInterval(7000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason. We call connect() to
        // attempt to re-establish the connection.

        MyLog.i(TAG, "Connection suspended");

        // After reconnecting, onConnected runs again and re-registers the same PendingIntent.
        mGoogleApiClient.connect();
    }

    /*
     * Called by Location Services if the attempt to
     * Location Services fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Turn off the in progress flag
        mInProgress = false;

        // No resolution is attempted. Because mInProgress is cleared, the next start command tries
        // to connect again.
        MyLog.i(TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
    }

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    private boolean servicesConnected() {

        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        } else {
            return false;
        }
    }

    public void onDisconnected() {
        Time now = new Time();
        now.setToNow();
        appendLog(now.toString() + ": Disconnected", "sdcard/log.txt");
    }

    public void appendLog(String text, String strDir)
    {
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        super.onStartCommand(intent, flags, startId);

        // The inner test parses as !isConnected() || (!isConnecting() && !mInProgress). Because
        // the outer test already requires not connected, the inner one is always true here.
        // mInProgress stops repeated start commands from starting a second connect.
        if (servicesAvailable && !mGoogleApiClient.isConnected() && !mInProgress) {

            setUpLocationClientIfNeeded();

            if (!mGoogleApiClient.isConnected()
                    || !mGoogleApiClient.isConnecting()
                    && !mInProgress) {
                mInProgress = true;
                mGoogleApiClient.connect();
            }
        }


        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, but it is not read here.
        return Service.START_STICKY;

    }

    private void setUpLocationClientIfNeeded() {
        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        String msg = Double.toString(location.getLatitude()) + "," +
                Double.toString(location.getLongitude());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mLocationIntent != null) {

            mLocationIntent.cancel();
        }

        // Disabling LocationReceiver stops further location broadcasts from being handled once the
        // service ends. DONT_KILL_APP keeps the process running.
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(getApplicationContext(),
                        LocationReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // Play services refuses to remove updates through a client that is not connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }

        mInProgress = false;
        if (servicesAvailable && mGoogleApiClient != null) {
            mInProgress = false;
            mGoogleApiClient.disconnect();
            // Destroy the current location client
            mGoogleApiClient = null;
            MyLog.i(TAG, "GPS onDestroy " + "1");
        }

        MyLog.i(TAG, "GPS onDestroy " + "2");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }


        // This releases the lock acquired in onCreate.
        wakeLock.release();

    }

    /**
     * Lets clients in the same process that bind to the service reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public BackgroundLocationService getServerInstance() {
            return BackgroundLocationService.this;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {


            Intent intent = new Intent(this, LocationReceiver.class);
            // A fixed request code combined with FLAG_UPDATE_CURRENT returns the same
            // PendingIntent on every reconnect. Requesting updates again with it replaces the
            // earlier request instead of adding one, and onDestroy cancels it.
            mLocationIntent = PendingIntent.getBroadcast(getApplicationContext(), 14872, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The receiver is enabled before updates are requested so the first broadcast has a
            // target. onDestroy disables it again.
            getPackageManager().setComponentEnabledSetting(
                    new ComponentName(getApplicationContext(), LocationReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            // Location updates are delivered to LocationReceiver
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationIntent);

            Time now = new Time();
            now.setToNow();
            appendLog(now.toString() + ": Connected", "sdcard/log.txt");

            MyLog.i(TAG, "GPS onConnected");

    }
}
