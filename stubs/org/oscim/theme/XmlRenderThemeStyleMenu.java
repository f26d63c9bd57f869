/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.theme;

import java.util.HashMap;
import java.util.Map;

public class XmlRenderThemeStyleMenu {
    private final String defaultValue;
    private final Map<String, XmlRenderThemeStyleLayer> layers = new HashMap<>();

    public XmlRenderThemeStyleMenu(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public XmlRenderThemeStyleLayer getLayer(String id) {
        return layers.get(id);
    }
}
