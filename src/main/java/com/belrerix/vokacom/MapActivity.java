/*
 * Shows the last stored location on an OpenStreetMap view at zoom 18, with a single titled marker.
 * The static helpers are shared with GoogleMapsActivity. lastLatitude and lastLongitude parse the
 * stored coordinate strings. markerText picks the preference whose value labels the marker.
 */
package com.belrerix.vokacom;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * OpenStreetMap view of the last location, with a marker showing the field named by the
 * "mapdata" extra.
 */
public class MapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so that the MapView's tile requests carry the package name as
        // their user agent.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        setContentView(R.layout.activity_osm_map);
        MapView map = findViewById(R.id.osm_map);
        GeoPoint point = new GeoPoint(lastLatitude(this), lastLongitude(this));
        map.getController().setZoom(18.0);
        map.getController().setCenter(point);
        Marker marker = new Marker(map);
        marker.setPosition(point);
        marker.setTitle(markerText(this, getIntent().getStringExtra("mapdata")));
        map.getOverlays().add(marker);
    }

    static double lastLatitude(Context context) {
        // Coordinates are stored as text. When nothing is stored, the default "0.0" yields 0.0,
        // and a non-numeric value makes parseDouble throw NumberFormatException.
        return Double.parseDouble(AppSharedPreferences.get(context, "0.0", Const.LastLocationLatitude));
    }

    static double lastLongitude(Context context) {
        return Double.parseDouble(AppSharedPreferences.get(context, "0.0", Const.LastLocationLongitude));
    }

    /**
     * The stored value of the address field that mapdata names; the digital address otherwise.
     */
    static String markerText(Context context, String mapdata) {
        // Computed before the switch because both the null case and the default case return it.
        String digitalAddress = Utils.formatAddress(AppSharedPreferences.get(context, "", Const.LastLocationDigitalAddress));
        // A switch on a null String throws NullPointerException, so a missing extra is handled
        // here first.
        if (mapdata == null) {
            return digitalAddress;
        }
        switch (mapdata) {
            case "postcode":
                return AppSharedPreferences.get(context, "", Const.LastLocationPostCode);
            case "street":
                return AppSharedPreferences.get(context, "", Const.LastLocationStreetAddress);
            case "area":
                return AppSharedPreferences.get(context, "", Const.LastLocationArea);
            case "district":
                return AppSharedPreferences.get(context, "", Const.LastLocationDistrict);
            case "region":
                return AppSharedPreferences.get(context, "", Const.LastLocationRegion);
            case "country":
                return AppSharedPreferences.get(context, "", Const.LastLocationCountry);
            case "latlon":
                // Joins the parsed doubles with a comma: stored "5.6" and "-0.2" give "5.6,-0.2".
                return lastLatitude(context) + "," + lastLongitude(context);
            default:
                return digitalAddress;
        }
    }
}
