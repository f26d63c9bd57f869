/*
 * Writes into the app's files directory the four databases SpatialiteDBUtil reads: PostCodes in
 * AfricaPostCodes.sqlite, the band tables in lat.sqlite and lon.sqlite, and poi in
 * asaase_poi_db.db. The first three are written over the JDBC sqlite driver, the last through
 * Android's SQLiteDatabase. Encrypted columns use the aeSenc of a fresh SpatialiteDBUtil, so the
 * code under test decrypts them with the same key. CREATE TABLE throws when the table already
 * exists, so install may run only once per files directory.
 */
package com.belrerix.vokacom.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belrerix.vokacom.util.AESenc;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Locale;

/**
 * Region data as a finished download leaves it in the files directory, in the schema the app
 * queries: one post code area (GHGA123, WKT geometry with latitude as X) with district, region and
 * area encrypted under SpatialiteDBUtil's own key, its 100 latitude and longitude bands, and
 * two points of interest.
 */
public class RegionData {
    /**
     * Degrees; 100 bands of STEP span 0.02, exactly NORTH − SOUTH and EAST − WEST, so the bands
     * tile the block.
     */
    public static final double SOUTH = 5.55, NORTH = 5.57, WEST = -0.22, EAST = -0.20, STEP = 0.0002;

    public static void install(Context context) throws Exception {
        File files = context.getFilesDir();
        AESenc aes = new SpatialiteDBUtil(context).aeSenc;
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(files, "AfricaPostCodes.sqlite"));
             Statement st = db.createStatement()) {
            st.execute("CREATE TABLE PostCodes (PostCode TEXT, District TEXT, Region TEXT, PostCodeName TEXT, PostCodeGeo TEXT)");
            // X is latitude and Y longitude, padded by 0.0001 beyond the bands so points on their
            // edges fall inside; the first corner prints as 5.549900 -0.220100, with Locale.US
            // keeping the decimal point.
            String box = String.format(Locale.US, "POLYGON((%1$f %3$f, %2$f %3$f, %2$f %4$f, %1$f %4$f, %1$f %3$f))",
                    SOUTH - 0.0001, NORTH + 0.0001, WEST - 0.0001, EAST + 0.0001);
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO PostCodes VALUES (?, ?, ?, ?, ?)")) {
                insert.setString(1, "GHGA123");
                // Only these three columns are encrypted; the post code and the geometry stay
                // plain.
                insert.setString(2, aes.encrypt("Accra Metropolitan"));
                insert.setString(3, aes.encrypt("Greater Accra"));
                insert.setString(4, aes.encrypt("Adabraka"));
                insert.setString(5, box);
                insert.execute();
            }
        }
        bands(new File(files, "lat.sqlite"), "LatitudeTable", "LatitudeAltName", "SouthLatitude", "NorthLatitude", SOUTH);
        bands(new File(files, "lon.sqlite"), "LongitudeTable", "LongitudeAltName", "WestLongitude", "EastLongitude", WEST);

        SQLiteDatabase poi = SQLiteDatabase.openOrCreateDatabase(new File(files, "asaase_poi_db.db"), null);
        poi.execSQL("CREATE TABLE poi (name TEXT, street TEXT, district TEXT, area TEXT, region TEXT, type TEXT, longitude TEXT, latitude TEXT)");
        // Makola Market's latitude 5.545 lies south of SOUTH, outside the post code area; Circle
        // Station lies inside it.
        poi.execSQL("INSERT INTO poi VALUES ('Makola Market', 'Kojo Thompson Road', 'Accra Metropolitan', 'tudu', 'Greater Accra', 'market', '-0.205', '5.545')");
        poi.execSQL("INSERT INTO poi VALUES ('Circle Station', 'Ring Road Central', 'Accra Metropolitan', 'adabraka', 'Greater Accra', 'station', '-0.215', '5.565')");
        poi.close();
    }

    /**
     * Row i, named "00" to "99", spans start + i·STEP to start + (i+1)·STEP, so latitude row 51 is
     * 5.5602 to 5.5604 and longitude row 49 is -0.2102 to -0.2100. Each bound is computed from i
     * rather than summed, so rounding error does not build up.
     */
    private static void bands(File file, String table, String name, String low, String high, double start) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file);
             Statement st = db.createStatement()) {
            // Identifiers can't be bound as parameters, so the table and column names are
            // formatted in.
            st.execute(String.format("CREATE TABLE %s (%s TEXT, %s REAL, %s REAL)", table, name, low, high));
            try (PreparedStatement insert = db.prepareStatement(String.format("INSERT INTO %s VALUES (?, ?, ?)", table))) {
                for (int i = 0; i < 100; i++) {
                    insert.setString(1, String.format(Locale.US, "%02d", i));
                    insert.setDouble(2, start + i * STEP);
                    insert.setDouble(3, start + (i + 1) * STEP);
                    insert.execute();
                }
            }
        }
    }
}
