/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.tiling.source.mapfile;

import java.io.File;

public class MapFileTileSource {
    private String mapFile;

    public boolean setMapFile(String mapFile) {
        this.mapFile = mapFile;
        return new File(mapFile).isFile();
    }

    public String getMapFile() {
        return mapFile;
    }
}
