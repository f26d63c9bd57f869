/*
 * Places one marker on a Google map at the location stored in preferences, then zooms to it. The
 * map arrives asynchronously: onCreate asks the fragment for it, and onMapReady builds the marker.
 * Position and title come from MapActivity's static helpers, so both map screens show the same
 * point and label.
 */
package com.belrerix.vokacom;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Google map of the last location, with a marker showing the field named by the "mapdata" extra.
 */
public class GoogleMapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        // Marker work has to wait for onMapReady, because the GoogleMap object does not exist
        // before that callback.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng point = new LatLng(MapActivity.lastLatitude(this), MapActivity.lastLongitude(this));
        MarkerOptions marker = new MarkerOptions();
        marker.position(point);
        marker.title(MapActivity.markerText(this, getIntent().getStringExtra("mapdata")));
        googleMap.addMarker(marker);
        // Zoom 18 matches the zoom of the OpenStreetMap screen.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 18f));
    }
}
