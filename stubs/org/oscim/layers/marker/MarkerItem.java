/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.layers.marker;

import org.oscim.core.GeoPoint;

public class MarkerItem {
    public final String title, description;
    public final GeoPoint geoPoint;
    private MarkerSymbol marker;

    public MarkerItem(String title, String description, GeoPoint geoPoint) {
        this.title = title;
        this.description = description;
        this.geoPoint = geoPoint;
    }

    public void setMarker(MarkerSymbol marker) {
        this.marker = marker;
    }

    public MarkerSymbol getMarker() {
        return marker;
    }
}
