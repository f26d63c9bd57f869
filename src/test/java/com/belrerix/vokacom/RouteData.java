package com.belrerix.vokacom;

import android.content.Context;

import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import java.io.File;

/**
 * The navigator's graph as region data leaves it: the OSM extract the tests ship (two named
 * streets meeting at a junction near Circle, Accra) imported for car with the fastest weighting
 * into files/fameko/route.
 */
public class RouteData {
    public static void install(Context context) {
        File route = new File(context.getFilesDir(), "fameko/route");
        GraphHopper hopper = new GraphHopperOSM()
                .setOSMFile(new File("src/test/resources/accra-streets.osm").getAbsolutePath())
                .setGraphHopperLocation(route.getAbsolutePath())
                .setEncodingManager(EncodingManager.create("car"));
        hopper.importOrLoad();
        hopper.close();
    }
}
