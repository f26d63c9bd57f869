/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.layers.marker;

import org.oscim.layers.Layer;
import org.oscim.map.Map;

import java.util.ArrayList;
import java.util.List;

public class ItemizedLayer<Item extends MarkerItem> extends Layer {
    private final List<Item> items = new ArrayList<>();
    private final MarkerSymbol defaultMarker;

    public ItemizedLayer(Map map, MarkerSymbol defaultMarker) {
        super(map);
        this.defaultMarker = defaultMarker;
    }

    public boolean addItem(Item item) {
        return items.add(item);
    }

    public void removeAllItems() {
        items.clear();
    }

    public List<Item> getItemList() {
        return items;
    }
}
