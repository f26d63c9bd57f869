/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.layers.tile.buildings;

import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;

public class BuildingLayer extends Layer {
    public final VectorTileLayer tileLayer;

    public BuildingLayer(Map map, VectorTileLayer tileLayer) {
        super(map);
        this.tileLayer = tileLayer;
    }
}
