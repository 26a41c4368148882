/*
 * Stand-in for Google Maps' SupportMapFragment (the served one is an androidx fragment, and the
 * code casts to a support-v4 one): called members only. Its view is a text naming the camera's
 * place and the markers, not a map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap(this);
    private TextView view;

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setPadding(16, 16, 16, 16);
        show(map);
        return view;
    }

    void show(GoogleMap map) {
        if (view == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (map.camera != null) {
            sb.append(String.format(Locale.US, "%.5f, %.5f (zoom %.0f)", map.camera.target.latitude,
                    map.camera.target.longitude, map.camera.zoom));
        }
        for (MarkerOptions m : map.markers) {
            sb.append('\n').append(m.getTitle());
        }
        view.setText(sb);
    }
}
