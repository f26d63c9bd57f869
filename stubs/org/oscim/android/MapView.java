/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.android;

import android.content.Context;
import android.view.View;

import org.oscim.map.Map;

public class MapView extends View {
    private final Map map = new Map();
    private boolean resumed;

    public MapView(Context context) {
        super(context);
    }

    public Map map() {
        return map;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }
}
