/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.theme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XmlRenderThemeStyleLayer {
    private final Set<String> categories = new HashSet<>();
    private final List<XmlRenderThemeStyleLayer> overlays = new ArrayList<>();
    private final boolean enabled;

    public XmlRenderThemeStyleLayer(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<String> getCategories() {
        return categories;
    }

    public List<XmlRenderThemeStyleLayer> getOverlays() {
        return overlays;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
