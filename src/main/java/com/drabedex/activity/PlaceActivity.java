package com.drabedex.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.util.AppUtil;

public class PlaceActivity extends DrabedexFragmentActivity {
    private static final String TAG = "PlaceTagActivity";
    private ActionBar actionBar;
    // Google Map
    private GoogleMap mMap;

    public static String LAT = "LAT";
    public static String LNG = "LNG";
    public static String TITLE = "TITLE";

    private LatLng currentLoc;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        double lat = getIntent().getExtras().getDouble(LAT);
        double lng = getIntent().getExtras().getDouble(LNG);
        title = getIntent().getExtras().getString(TITLE);
        initActionBar();
        initUi();
        currentLoc = new LatLng(lat, lng);

    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    private void initUi() {

    }

    private void initActionBar() {

        actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        ((TextView) findViewById(AppUtil.getActionBarTitleId())).setTypeface(tf_bold);
        actionBar.setTitle(title);

    }


    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Adds a marker at the place and moves the camera to it.
     * <p/>
     * This should only be called when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
        mMap.setMyLocationEnabled(true);
        MarkerOptions newMarker = new MarkerOptions().position(currentLoc).title(title);
        mMap.addMarker(newMarker);

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoc, 13));


        mMap.setMyLocationEnabled(false);
    }





}
