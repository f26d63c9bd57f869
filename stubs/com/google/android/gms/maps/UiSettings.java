/*
 * Stand-in for Google Play services maps (not served): the map's control switches, kept only.
 */
package com.google.android.gms.maps;

/**
 * Setters only store a flag; Google's UiSettings turns the matching map control or gesture on or
 * off.
 */
public class UiSettings {
    boolean zoomControls, compass, myLocationButton, mapToolbar, zoomGestures, scrollGestures, tiltGestures, rotateGestures;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
