/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.map;

import org.oscim.core.MapPosition;

/** Moves the map to the end position at once, as nothing is drawn in between. */
public class Animator {
    private final Map map;

    Animator(Map map) {
        this.map = map;
    }

    public void animateTo(long duration, MapPosition position) {
        map.setMapPosition(position);
    }
}
