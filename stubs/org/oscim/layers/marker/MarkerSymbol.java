/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.layers.marker;

import org.oscim.backend.canvas.Bitmap;

public class MarkerSymbol {
    public final Bitmap bitmap;
    public final float relativeX, relativeY;

    public MarkerSymbol(Bitmap bitmap, float relativeX, float relativeY) {
        this.bitmap = bitmap;
        this.relativeX = relativeX;
        this.relativeY = relativeY;
    }
}
