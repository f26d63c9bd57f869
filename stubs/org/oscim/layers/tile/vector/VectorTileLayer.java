/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.layers.tile.vector;

import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public class VectorTileLayer extends Layer {
    public final MapFileTileSource tileSource;

    public VectorTileLayer(Map map, MapFileTileSource tileSource) {
        super(map);
        this.tileSource = tileSource;
    }
}
