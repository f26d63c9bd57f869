/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.android.theme;

import android.content.res.AssetManager;

import org.oscim.theme.XmlRenderThemeMenuCallback;

public class AssetsRenderTheme {
    public final AssetManager assets;
    public final String relativePathPrefix, fileName;
    public final XmlRenderThemeMenuCallback menuCallback;

    public AssetsRenderTheme(AssetManager assets, String relativePathPrefix, String fileName, XmlRenderThemeMenuCallback menuCallback) {
        this.assets = assets;
        this.relativePathPrefix = relativePathPrefix;
        this.fileName = fileName;
        this.menuCallback = menuCallback;
    }
}
