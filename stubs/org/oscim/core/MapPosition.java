/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.core;

/** Centre, scale (2 to the zoom level), bearing and tilt of the map. */
public class MapPosition {
    private static final int TILE_SIZE = 256;
    private double latitude, longitude, scale = 1;
    private float bearing, tilt;

    public void copy(MapPosition other) {
        latitude = other.latitude;
        longitude = other.longitude;
        scale = other.scale;
        bearing = other.bearing;
        tilt = other.tilt;
    }

    public void setPosition(GeoPoint point) {
        setPosition(point.getLatitude(), point.getLongitude());
    }

    public void setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint getGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }

    public void setZoomLevel(int zoomLevel) {
        scale = 1 << zoomLevel;
    }

    public int getZoomLevel() {
        return (int) (Math.log(scale) / Math.log(2));
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getBearing() {
        return bearing;
    }

    public void setTilt(float tilt) {
        this.tilt = tilt;
    }

    public float getTilt() {
        return tilt;
    }

    /** Centres on the box and picks the largest scale at which it fits width by height pixels. */
    public void setByBoundingBox(BoundingBox box, int width, int height) {
        double minX = mercatorX(box.minLongitude), maxX = mercatorX(box.maxLongitude);
        double minY = mercatorY(box.maxLatitude), maxY = mercatorY(box.minLatitude);
        double dx = Math.max(maxX - minX, 1e-9), dy = Math.max(maxY - minY, 1e-9);
        scale = Math.min(width / (dx * TILE_SIZE), height / (dy * TILE_SIZE));
        setPosition((box.minLatitude + box.maxLatitude) / 2, (box.minLongitude + box.maxLongitude) / 2);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
