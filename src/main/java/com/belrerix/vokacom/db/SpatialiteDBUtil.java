/*
 * Resolves postcodes to place details and coordinates, and coordinates back to a postcode, using a
 * SpatiaLite postcode database plus separate latitude and longitude label databases in the app's
 * files directory. getLocationByCode and getLocationByGPS each open the postcode file and then
 * call the private label helpers. Those helpers reopen the shared mDataBase field on lat.sqlite or
 * lon.sqlite and close it before returning, so each caller keeps its own reference to close the
 * postcode handle at the end. District, region and area columns are stored encrypted and are
 * decrypted with the AESenc built in the constructor. Results come back as string maps, which are
 * left empty when nothing matches or when an exception is caught and printed.
 */
package com.belrerix.vokacom.db;

import android.content.Context;
import android.database.SQLException;
import android.util.Base64;
import android.util.Log;

import com.belrerix.vokacom.util.AESenc;

import java.io.File;
import java.util.HashMap;

import jsqlite.Database;
import jsqlite.Stmt;

public class SpatialiteDBUtil {
    private static final String TAG = "SpatialiteDBUtil";

    // The app's files directory, where the databases are stored
    private String DB_PATH;

    private static final String DATABASE_NAME = "AfricaPostCodes.sqlite";
    private static final int DATABASE_VERSION = 1;

    private Context mContext;
    /**
     * Shared handle that every openDataBase call reassigns, so after any helper runs it refers to
     * the last file opened, not to the postcode database.
     */
    Database mDataBase;


    /**
     * Base64 text that the constructor decodes into the string key for aeSenc; the decoded bytes
     * become a String with the platform default charset.
     */
    private String PK = "VGghczFTZXAoRCo4MWtlWQ==";
    AESenc aeSenc;



    public SpatialiteDBUtil(Context context) {

        DB_PATH = context.getFilesDir().getAbsolutePath();
        this.mContext = context;

        byte[] dataBin = Base64.decode(PK,Base64.DEFAULT);
        String key = new String(dataBin);
        aeSenc = new AESenc(key);

    }
    /**
     * Opens the named file under DB_PATH into mDataBase. The new Database object is assigned
     * before open is called, so the result is true once that assignment has happened; an exception
     * thrown by open is printed rather than reflected in the return value.
     */
    public boolean openDataBase(String file) throws SQLException {
        try {
            File f = new File(DB_PATH + "/" + file);
            Log.d(TAG, f.getAbsolutePath());
            mDataBase = new Database();
            // read-write, create if missing
            mDataBase.open(f.getAbsolutePath(), 6);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return (mDataBase != null);
    }

    /*
    * Returning Address Location using  Postcode
    */
    public HashMap<String, String> getLocationByCode(String code) {

        // Stays empty if the code is too short to split, no row matches, or any exception is
        // caught.
        HashMap<String, String> map = new HashMap<>();
        try {
            if (openDataBase(DATABASE_NAME)) {
                // The helpers below reopen mDataBase on their own files, so this handle is kept.
                Database postCodeDataBase = mDataBase;
                // Example: "ga-543-0074" becomes "GA5430074". The last four characters, "0074",
                // are grid digits and the rest, "GA543", is the area key looked up below. A code
                // shorter than four characters makes substring throw, and the catch leaves the map
                // empty.
                String postCode = (code.toUpperCase()).replace("-", "");

                String PostCode = postCode.substring(0, postCode.length() - 4);
                // A key without a country prefix gets one chosen by its length: more than 7
                // characters gets LR, 6 or 7 gets GQ, and 5 or fewer gets GH, so "GA543" becomes
                // "GHGA543". A key of exactly four characters leaves an empty prefix, which also
                // gets GH.
                if (!(PostCode.startsWith("LR") || PostCode.startsWith("GQ") || PostCode.startsWith("GH"))) {
                    int mLength = PostCode.length();
                    if (mLength > 7) {
                        PostCode = "LR" + PostCode;
                    } else if (mLength > 5) {
                        PostCode = "GQ" + PostCode;
                    } else {
                        PostCode = "GH" + PostCode;
                    }
                }
                //we run the query
                Stmt stmt = mDataBase.prepare("SELECT PostCode,District,Region, PostCodeName " +
                        ",ST_MaxX(Envelope(GeomFromText(PostCodeGeo))) as NorthLatitude, " +
                        "ST_MinX(Envelope(GeomFromText(PostCodeGeo))) as SouthLatitude, " +
                        "ST_MaxY(Envelope(GeomFromText(PostCodeGeo))) as EastLongitude, " +
                        "ST_MinY(Envelope(GeomFromText(PostCodeGeo))) as WestLongitude " +
                        "FROM PostCodes " +
                        "WHERE (PostCode=?) LIMIT 1");
                stmt.bind(1, PostCode);
                // With LIMIT 1 the body runs at most once, so the map holds a single postcode's
                // values.
                while (stmt.step()) {
                    map.put("PostCode", stmt.column_string(0));
                    String District = stmt.column_string(1);
                    // Empty columns are kept as empty strings instead of being passed to decrypt.
                    if (!District.isEmpty())
                        District = aeSenc.decrypt(District);
                    String Region = stmt.column_string(2);
                    if (!Region.isEmpty())
                        Region = aeSenc.decrypt(Region);
                    String Area = stmt.column_string(3);
                    if (!Area.isEmpty())
                        Area = aeSenc.decrypt(Area);


                    map.put("Area", Area);
                    map.put("District", District);
                    map.put("Region", Region);
                    // GPSName is the full normalised input with hyphens removed, not the prefixed
                    // lookup key.
                    map.put("GPSName", postCode);
                    double NorthLatitude = stmt.column_double(4);
                    double SouthLatitude = stmt.column_double(5);
                    double EastLongitude = stmt.column_double(6);
                    double WestLongitude = stmt.column_double(7);

                    double latitude;
                    double longitude;


                    // For "0074", the longitude label is "00" (first two digits) and the latitude
                    // label is "74" (last two).
                    String gpsNum = postCode.substring(postCode.length() - 4);

                    String latLabel = gpsNum.substring(2);
                    String longLabel = gpsNum.substring(0, 2);

                    // For GH keys, the envelope's X extent bounds the latitude lookup and its Y
                    // extent bounds the longitude lookup; for LR and GQ keys the two extents are
                    // swapped. Each lookup returns the southern or western edge of the matching
                    // cell, or 0 if no cell matches.
                    if (PostCode.startsWith("GH")) {
                        latitude = getLatitude(latLabel, NorthLatitude, SouthLatitude);
                        longitude = getLongitude(longLabel, EastLongitude, WestLongitude);


                    } else {
                        latitude = getLatitude(latLabel, EastLongitude, WestLongitude);
                        longitude = getLongitude(longLabel, NorthLatitude, SouthLatitude);
                    }
                    // move the cell corner by a fixed angular distance along a 45 degree bearing
                    double angularDistance = 5.54320784569654e-07;
                    double bearing = Math.PI / 4D;

                    // Degrees to radians with 22/7 as the value of pi; the conversion back after
                    // the offset uses the same factor.
                    latitude = latitude * (22D / 7.0) / 180;
                    longitude = longitude * (22D / 7.0) / 180;

                    // Spherical destination-point formula: starting at the cell corner, it travels
                    // angularDistance radians on bearing pi/4, moving the point north and east by
                    // equal angles.
                    double To_latitude = Math.asin(Math.sin(latitude) * Math.cos(angularDistance)
                            + Math.cos(latitude) * Math.sin(angularDistance) * Math.cos(bearing));
                    double To_longitude = longitude + Math.atan2(Math.sin(bearing) * Math.sin(angularDistance)
                            * Math.cos(latitude), Math.cos(angularDistance) - Math.sin(latitude) * Math.sin(To_latitude));


                    latitude = (To_latitude * 180) / (22D / 7.0);
                    longitude = (To_longitude * 180) / (22D / 7.0);


                    map.put("Latitude", "" + latitude);
                    map.put("Longitude", "" + longitude);
                }

                // Both belong to the postcode file; mDataBase itself was last reopened and closed
                // by the helpers.
                stmt.close();
                postCodeDataBase.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return map;
    }

    /**
     * Picks the LatitudeTable row labelled altName whose band lies within the given bounds
     * (SouthLatitude at or above minLatitude, NorthLatitude below maxLatitude) and returns its
     * SouthLatitude. It returns 0 when no row matches or the query fails. It leaves mDataBase
     * reassigned and closed.
     */
    private double getLatitude(String altName, double maxLatitude, double minLatitude) {
        double from = 0;
        try {
            if (openDataBase("lat.sqlite")) {


                Stmt stmt = mDataBase.prepare("SELECT SouthLatitude  FROM LatitudeTable WHERE LatitudeAltName = ? AND (NorthLatitude < ? AND SouthLatitude >= ?) LIMIT 0, 1");
                stmt.bind(1, altName);
                stmt.bind(2, maxLatitude);
                stmt.bind(3, minLatitude);
                while (stmt.step()) {
                    from = stmt.column_double(0);
                }

                stmt.close();
                mDataBase.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return from;
    }

    /**
     * Counterpart of getLatitude on lon.sqlite: it takes the LongitudeTable row for altName with
     * WestLongitude at or above minLongitude and EastLongitude below maxLongitude, and returns
     * that WestLongitude, or 0.
     */
    private double getLongitude(String altName, double maxLongitude, double minLongitude) {

        double from = 0;
        try {
            if (openDataBase("lon.sqlite")) {


                Stmt stmt = mDataBase.prepare("SELECT WestLongitude FROM LongitudeTable WHERE LongitudeAltName = ? AND (EastLongitude < ? AND WestLongitude >= ?) LIMIT 0, 1");
                stmt.bind(1, altName);
                stmt.bind(2, maxLongitude);
                stmt.bind(3, minLongitude);
                while (stmt.step()) {
                    from = stmt.column_double(0);
                }

                stmt.close();
                mDataBase.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return from;

    }


    /*
     * Returning Address Location using  GPS coordinates
     */
    public HashMap<String, String> getLocationByGPS(double latitude, double longitude) {
        // Empty when no postcode polygon's bounding rectangle contains the point, or when the
        // query fails.
        HashMap<String, String> locationDetail = new HashMap<>();
        if (openDataBase(DATABASE_NAME)) {
            // The label helpers reopen mDataBase on their own files, so this handle is kept.
            Database postCodeDataBase = mDataBase;
            {

                try {

                    // MakePoint takes X then Y. The second MBRIntersects repeats the test with
                    // latitude and longitude swapped, so a polygon stored in either axis order can
                    // match. Only bounding rectangles are compared, and LIMIT keeps the first
                    // matching row.
                    Stmt stmt = mDataBase.prepare("SELECT PostCode,PostCodeName, District, Region " +
                            "FROM PostCodes " +
                            "WHERE MBRIntersects(MakePOINT(?,?), GeomFromText(PostCodeGeo)) OR MBRIntersects(MakePOINT(?,?), GeomFromText(PostCodeGeo)) " +
                            "LIMIT 0,1");
                    stmt.bind(1, longitude);
                    stmt.bind(2, latitude);
                    stmt.bind(3, latitude);
                    stmt.bind(4, longitude);

                    while (stmt.step()) {
                        String postCode = stmt.column_string(0);

                        locationDetail.put("PostCode", postCode);
                        String district = stmt.column_string(2);
                        if (!district.isEmpty())
                            district = aeSenc.decrypt(district);
                        String region = stmt.column_string(3);
                        if (!region.isEmpty())
                            region = aeSenc.decrypt(region);
                        String area = stmt.column_string(1);
                        if (!area.isEmpty())
                            area = aeSenc.decrypt(area);

                        locationDetail.put("District", district);
                        locationDetail.put("Region", region);
                        locationDetail.put("Area", area);
                        locationDetail.put("Latitude", "" + latitude);

                        locationDetail.put("Longitude", "" + longitude);
                        // This reverses the split in getLocationByCode: the longitude label
                        // follows the postcode and the latitude label comes last. Postcode "GA543"
                        // with labels "00" and "74" gives "GA5430074".
                        String latAlt = getLatAltName(latitude);
                        String gpsName = postCode + getLonAltName(longitude) + latAlt;
                        locationDetail.put("GPSName", gpsName);

                    }

                    stmt.close();
                    postCodeDataBase.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
        }
        return locationDetail;
    }

    /**
     * Returns the label of the LatitudeTable band containing lat, with the south edge inclusive
     * and the north edge exclusive. It returns an empty string if no band contains lat or the
     * lookup fails.
     */
    private String getLatAltName(double lat) {
        String altName = "";
        try {
            if (openDataBase("lat.sqlite")) {


                Stmt stmt = mDataBase.prepare("SELECT LatitudeAltName FROM LatitudeTable WHERE SouthLatitude <=? AND NorthLatitude >? LIMIT 0,1");
                stmt.bind(1, lat);
                stmt.bind(2, lat);

                Log.d(TAG, "getLatAltName:" + lat);


                while (stmt.step()) {
                    altName = stmt.column_string(0);
                }

                stmt.close();
                mDataBase.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return altName;
    }

    /**
     * Same band lookup for longitude: the west edge is inclusive, the east edge exclusive, and the
     * result is an empty string when nothing matches.
     */
    private String getLonAltName(double lon) {
        String altName = "";

        try {
            if (openDataBase("lon.sqlite")) {


                Stmt stmt = mDataBase.prepare("SELECT LongitudeAltName FROM LongitudeTable WHERE WestLongitude<=? AND EastLongitude > ? LIMIT 0,1");
                stmt.bind(1, lon);
                stmt.bind(2, lon);

                while (stmt.step()) {
                    altName = stmt.column_string(0);
                }


                stmt.close();
                mDataBase.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return altName;
    }

}
