/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.backend.canvas;

public interface Bitmap {
    int getWidth();

    int getHeight();
}
