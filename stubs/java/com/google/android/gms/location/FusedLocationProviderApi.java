/* Stand-in for Google Play services' fused location client (the phone's host app; Robolectric has none): hands requests on to Android's LocationManager (GPS). */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> adapters = new IdentityHashMap<>();

    FusedLocationProviderApi() {}

    private static LocationManager manager(GoogleApiClient client) {
        if (client == null || client.getContext() == null) {
            return null;
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager lm = manager(client);
        if (lm == null || listener == null) {
            return;
        }
        removeLocationUpdates(client, listener);
        android.location.LocationListener adapter = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, adapter, Looper.getMainLooper());
            synchronized (adapters) {
                adapters.put(listener, adapter);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission or no GPS provider: no updates
        }
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        LocationManager lm = manager(client);
        if (lm == null || callbackIntent == null) {
            return;
        }
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, callbackIntent);
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission or no GPS provider: no updates
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener adapter;
        synchronized (adapters) {
            adapter = adapters.remove(listener);
        }
        LocationManager lm = manager(client);
        if (adapter != null && lm != null) {
            lm.removeUpdates(adapter);
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        if (lm == null) {
            return null;
        }
        try {
            return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
