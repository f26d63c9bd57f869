/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.layers;

import org.oscim.map.Map;

public abstract class Layer {
    protected final Map mMap;

    public Layer(Map map) {
        mMap = map;
    }
}
