/*
 * Checks SpatialiteDBUtil against RegionData in Robolectric's files directory: a GPS point gives a
 * post code with decrypted district, region and area, that code leads back to its cell, and
 * missing data or an unmatched point or code gives an empty map.
 */
package com.belrerix.vokacom.db;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SpatialiteDBUtilTest {

    @Test
    public void gpsLookupGivesCodeThatCodeLookupTurnsBackIntoThatCell() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RegionData.install(context);
        SpatialiteDBUtil db = new SpatialiteDBUtil(context);

        // Latitude 5.5603 falls in band 51 and longitude -0.2101 in band 49, giving GHGA123 then
        // 49 then 51.
        HashMap<String, String> place = db.getLocationByGPS(5.5603, -0.2101);
        assertEquals("GHGA1234951", place.get("GPSName"));
        assertEquals("Accra Metropolitan", place.get("District"));
        assertEquals("Greater Accra", place.get("Region"));
        assertEquals("Adabraka", place.get("Area"));

        HashMap<String, String> back = db.getLocationByCode("GA-123-4951");
        assertEquals("GA1234951", back.get("GPSName"));
        // The cell comes back as its bands' lower edges, 5.5602 and -0.2102, not as the queried
        // point.
        assertEquals(5.5602, Double.parseDouble(back.get("Latitude")), 0.00005);
        assertEquals(-0.2102, Double.parseDouble(back.get("Longitude")), 0.00005);
    }

    @Test
    public void lookupsOutsideTheDataOrWithoutItAreEmpty() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SpatialiteDBUtil db = new SpatialiteDBUtil(context);
        // No database file exists yet, and the lookup still answers an empty map.
        assertTrue(db.getLocationByCode("GA1234951").isEmpty());
        RegionData.install(context);
        assertTrue(db.getLocationByGPS(6.7, -1.6).isEmpty());
        assertTrue(db.getLocationByCode("GA9994951").isEmpty());
        assertTrue(db.getLocationByCode("123").isEmpty());
    }
}
