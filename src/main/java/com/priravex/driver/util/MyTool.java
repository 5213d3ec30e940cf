package com.priravex.driver.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cloudinary.Cloudinary;
import com.priravex.driver.PriravexRestClient;
import com.priravex.driver.R;
import com.priravex.driver.model.Job;

import java.io.InputStream;
import java.net.URL;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Helpers shared by the screens and services.
 */
public class MyTool {
    private static RequestQueue requestQueue;

    /**
     * The one Volley queue of the app. A queue starts its own dispatcher threads, so requests
     * share this one instead of starting a queue each.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * The selected server base without a trailing slash; callers append "/api/...". It is the
     * same base PriravexRestClient uses.
     */
    public static String getApiBase() {
        return PriravexRestClient.getBaseUrl();
    }

    /**
     * True for the shuttle types, the ones whose name in Job's type table is a shuttle.
     */
    public static boolean isShuttle(int vehicleType) {
        return new Job().getCarTypeValue(vehicleType).contains("Shuttle");
    }

    /**
     * Formats an ISO time such as 2026-12-17T15:45:00.000-05:00 with the pattern, in the device's
     * zone. An empty or unreadable time gives "".
     */
    public static String formatDateTime(String isoTime, String pattern) {
        if (isoTime == null || isoTime.length() == 0) {
            return "";
        }
        try {
            return ISODateTimeFormat.dateTimeParser().parseDateTime(isoTime)
                    .toString(DateTimeFormat.forPattern(pattern));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Whether GPS or network location is on; when neither is, the driver is told.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!enabled) {
            Toast.makeText(context, "Please turn on location services.", Toast.LENGTH_LONG).show();
        }
        return enabled;
    }

    /**
     * Whether the ringer is in normal mode, so a new job can be heard.
     */
    public static boolean checkRingerIsOn(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Metres between two points on a sphere of the earth's mean radius (haversine), with the height
     * difference el1 - el2 added as the other side of a right triangle.
     */
    public static double distance(double lat1, double lat2, double lon1, double lon2, double el1, double el2) {
        final double earthRadius = 6371000;
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double ground = earthRadius * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double height = el1 - el2;
        return Math.sqrt(ground * ground + height * height);
    }

    /**
     * Shows the message to the driver for a few seconds.
     */
    public static void showAlertForSeconds(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a label from the job flags and always ends with the vehicle name. A job with every
     * flag set gives "Scheduled Job | Prepaid | Flat Rate | <vehicle>". A job with no flags gives
     * only the vehicle name.
     */
    public static String getIdentifier(Job job) {
        boolean isFlatRateJob = false;

        // Any positive total amount counts as a flat rate.
        if (job.getTotalAmount() > 0) {
            isFlatRateJob = true;
        }

        boolean isPrepaid = job.getIsPrepaid();

        boolean isScheduled = job.getIsScheduledJob();

        String identifier="";

        if (isFlatRateJob && isPrepaid) {
            identifier = "Prepaid | Flat Rate";
        } else if (isFlatRateJob) {
            identifier = "Flat Rate";
        } else if (isPrepaid) {
            identifier = "Prepaid";
        }

        if (identifier.length()>0) {
            if (isScheduled) {
                identifier = "Scheduled Job | " + identifier;
            }

        } else {
            if (isScheduled) {
                identifier = "Scheduled Job";
            }
        }

        if (identifier.length()>0) {
            identifier =  identifier + " | " + job.getVehicleName();
        } else {
            identifier = job.getVehicleName();
        }

        return identifier;
    }

    /**
     * Loads the image at the URL off the main thread and shows it in the view at width x height
     * pixels. A missing or unreadable image leaves the view as it is.
     */
    public static void loadImage(final String url, final ImageView imageView, final String width, final String height) {
        if (url == null || url.length() == 0) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    InputStream in = new URL(url).openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap == null) {
                        return null;
                    }
                    return Bitmap.createScaledBitmap(bitmap, Integer.parseInt(width), Integer.parseInt(height), true);
                } catch (Exception e) {
                    MyLog.d("MyTool", "cannot load image " + url + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    /**
     * Like loadImage, for a photo that is either a full URL or a Cloudinary public id, which the
     * cloudinary setting turns into a URL. The flag is taken for the callers' signature and changes
     * nothing here.
     */
    public static void loadCloudinaryImage(String photo, ImageView imageView, String width, String height, boolean flag) {
        if (photo == null || photo.length() == 0) {
            return;
        }
        String url = photo;
        if (Uri.parse(photo).getScheme() == null) {
            url = new Cloudinary(imageView.getContext().getString(R.string.cloudinary_url)).url(photo);
        }
        loadImage(url, imageView, width, height);
    }
}
