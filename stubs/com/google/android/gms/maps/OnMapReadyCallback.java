/*
 * Stand-in for Google Play services maps (not served): the callback of getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
