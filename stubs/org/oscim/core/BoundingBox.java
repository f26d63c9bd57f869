/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.core;

public class BoundingBox {
    public final double minLatitude, minLongitude, maxLatitude, maxLongitude;

    public BoundingBox(double latitude1, double longitude1, double latitude2, double longitude2) {
        minLatitude = Math.min(latitude1, latitude2);
        maxLatitude = Math.max(latitude1, latitude2);
        minLongitude = Math.min(longitude1, longitude2);
        maxLongitude = Math.max(longitude1, longitude2);
    }
}
