/* Stand-in for Mapbox's map-ready callback (a native map renderer that can't load on the JVM). */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
