/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.android.canvas;

import android.graphics.drawable.Drawable;

import org.oscim.backend.canvas.Bitmap;

public class AndroidGraphics {
    /** A marker image of the drawable's own size; no pixels are kept, as nothing is drawn. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        final int width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
        return new Bitmap() {
            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        };
    }
}
