/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.map;

import org.oscim.android.theme.AssetsRenderTheme;
import org.oscim.core.MapPosition;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public class Map {
    private final Layers layers = new Layers();
    private final MapPosition position = new MapPosition();
    private final Animator animator = new Animator(this);
    private AssetsRenderTheme theme;
    private boolean destroyed;

    public Layers layers() {
        return layers;
    }

    /** A copy of the current position, as the renderer hands it out. */
    public MapPosition getMapPosition() {
        MapPosition copy = new MapPosition();
        copy.copy(position);
        return copy;
    }

    public void setMapPosition(MapPosition mapPosition) {
        position.copy(mapPosition);
    }

    public void updateMap(boolean redraw) {
    }

    public void updateMap() {
    }

    public Animator animator() {
        return animator;
    }

    public VectorTileLayer setBaseMap(MapFileTileSource tileSource) {
        VectorTileLayer layer = new VectorTileLayer(this, tileSource);
        layers.add(layer);
        return layer;
    }

    public void setTheme(AssetsRenderTheme theme) {
        this.theme = theme;
    }

    public void destroy() {
        destroyed = true;
        layers.clear();
    }
}
