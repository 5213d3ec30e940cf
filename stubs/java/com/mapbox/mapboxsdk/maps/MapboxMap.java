/* Stand-in for Mapbox's map (a native map renderer that can't load on the JVM): keeps the camera and markers, draws nothing. */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {

    private CameraPosition camera = new CameraPosition.Builder().zoom(0).build();
    private final List<Marker> markers = new ArrayList<>();

    MapboxMap() {}

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition();
        camera = new CameraPosition.Builder()
                .target(next.target != null ? next.target : camera.target)
                .zoom(Double.isNaN(next.zoom) ? camera.zoom : next.zoom)
                .build();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerViewOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getIcon());
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }
}
