/*
 * Stand-in for Google Maps (not served for support-v4 fragments): called members only. It draws
 * no map: it keeps the markers and the camera, and its fragment shows them as text.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final SupportMapFragment fragment;
    final List<MarkerOptions> markers = new ArrayList<>();
    CameraUpdate camera;
    boolean myLocationEnabled;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        fragment.show(this);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        fragment.show(this);
    }
}
