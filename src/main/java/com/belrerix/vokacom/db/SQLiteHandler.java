/*
 * Stores saved locations and messages in two local SQLite tables that onCreate builds; onUpgrade
 * drops both and rebuilds them, so stored rows are lost. Each public method opens a connection
 * with getReadableDatabase or getWritableDatabase, does one operation and closes it, so no
 * connection is held between calls. Reads return rows as string maps with fixed keys, and some
 * keys differ from the column names. addLocation replaces a row by title, and for Home or Work it
 * also clears earlier rows of that type. addLocation, updateLocation, getLocations and getLocation
 * let exceptions escape; the other methods print them and return their default result.
 */
package com.belrerix.vokacom.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrerix.vokacom.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class SQLiteHandler extends SQLiteOpenHelper {

	private static final String TAG = SQLiteHandler.class.getSimpleName();
	
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "belreRix_db";

	// Table names
	private static final String TABLE_LOCATION = "locations";
	private static final String TABLE_MESSAGE = "messages";

	// Table column names
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_ADDRESS_CODE = "address_code";
	private static final String KEY_STREET = "street";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_DISTRICT = "district";
	private static final String KEY_AREA = "area";
	private static final String KEY_REGION = "region";
	private static final String KEY_POSTCODE = "postcode";
	/**
	 * The column is named "verified" but holds the location type; hasHome and hasBusiness compare
	 * it with 'Home' and 'Work'.
	 */
	private static final String KEY_LOCATIONTYPE = "verified";
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_WORLD_ADDRESS = "worldaddress";
	private static final String KEY_ACCURACY = "accuracy";
	private static final String KEY_TIMESTAMP = "timestamp";

	private static final String KEY_MSG_BODY = "body";

	/**
	 * Every field but id is text. Because id is INTEGER PRIMARY KEY, SQLite assigns it on insert,
	 * and addLocation relies on that by never putting an id.
	 */
	String CREATE_LOCATION_TABLE = "CREATE TABLE " + TABLE_LOCATION + "("
			+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_TITLE + " VARCHAR,"
			+ KEY_ADDRESS + " VARCHAR," + KEY_STREET + " VARCHAR,"
			+ KEY_ADDRESS_CODE + " VARCHAR," + KEY_LATITUDE + " VARCHAR,"
			+ KEY_LONGITUDE + " VARCHAR," + KEY_DISTRICT + " VARCHAR,"
			+ KEY_REGION + " VARCHAR," + KEY_POSTCODE + " VARCHAR,"
			+ KEY_LOCATIONTYPE + " VARCHAR," + KEY_COUNTRY + " VARCHAR,"
			+ KEY_WORLD_ADDRESS + " VARCHAR," + KEY_AREA + " VARCHAR,"
			+ KEY_ACCURACY + " VARCHAR," + KEY_TIMESTAMP + " VARCHAR)";


	String CREATE_MESSAGE_TABLE = "CREATE TABLE " + TABLE_MESSAGE + "("
			+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_TITLE
			+ " TEXT," + KEY_MSG_BODY + " TEXT," + KEY_TIMESTAMP + " VARCHAR)";
	


	public SQLiteHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_LOCATION_TABLE);
		db.execSQL(CREATE_MESSAGE_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_LOCATION));
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_MESSAGE));

		// Create tables again
		onCreate(db);
	}

	/**
	 * Storing a location in the database
	 * */
	public void addLocation(String title, String address, String street,
			String address_code, String latitude, String longitude,
			String district, String region, String postcode,
			String verified, String country, String worldaddress,
			String area, String accuracy, String timestamp) {

		//check if the location type is "Home" or "Work" and delete them from the database if found
		if(Utils.isHomeOrWorkAddress(verified)){
			// For Home or Work, every row of that type is removed first, then any row with the
			// same title. Example: saving "My Flat" as Home removes the old Home row whatever its
			// title, plus any row titled "My Flat". Each delete opens and closes its own
			// connection before the insert below opens a new one.
			deleteLocationByType(verified);
			deleteLocationByName(title);
		}
		else
		{
			//delete the record if it already exisit
			deleteLocationByName(title);
		}

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, title);
		values.put(KEY_ADDRESS, address);
		values.put(KEY_STREET, street);
		values.put(KEY_ADDRESS_CODE, address_code);
		values.put(KEY_LATITUDE, latitude);
		values.put(KEY_LONGITUDE, longitude);
		values.put(KEY_DISTRICT, district);
		values.put(KEY_REGION, region);
		values.put(KEY_POSTCODE, postcode);
		values.put(KEY_LOCATIONTYPE, verified);
		values.put(KEY_COUNTRY, country);
		values.put(KEY_WORLD_ADDRESS, worldaddress);
		values.put(KEY_AREA, area);
		values.put(KEY_ACCURACY, accuracy);
		values.put(KEY_TIMESTAMP, timestamp);

		// Inserting Row
		db.insert(TABLE_LOCATION, null, values);

		db.close(); // Closing database connection
	}

	/**
	 * The id is bound as text and matched against the integer key, and only title and type change.
	 * No other rows are removed here, so the given type can end up on more than one row.
	 */
	public void updateLocation(String id, String title, String verified) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(KEY_TITLE, title);
		values.put(KEY_LOCATIONTYPE, verified);

		db.update(TABLE_LOCATION, values, KEY_ID + "=?",
				new String[]{String.valueOf(id)});

		 db.close(); // Closing database connection
	}

	public boolean hasLocation(String name) {

		boolean hasLocation = false;
		try {
			// The same value is tested against both title and address_code, so a saved address
			// code counts as a match.
			String selectQuery = "SELECT * FROM " + TABLE_LOCATION
					+ " WHERE title=?" + " OR address_code=?";

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery,
					new String[]{String.valueOf(name), String.valueOf(name)});

			cursor.moveToFirst();
			int count = cursor.getCount();
			if (count > 0) {
				hasLocation = true;
			}

			cursor.close();
			db.close();
		} // try
		catch (Exception e) {

			// If any exception occurs, the method reports false.
			e.printStackTrace();
		}

		return hasLocation;
	}// do we have a particular location

	public boolean hasHomeOrBusiness() {

		boolean hasLocation = false;
		try {
			// The comparisons are exact and case-sensitive, so 'home' does not match.
			String selectQuery = "SELECT * FROM " + TABLE_LOCATION
					+ " WHERE verified='Home' OR verified='Work'";

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			cursor.moveToFirst();
			int count = cursor.getCount();
			if (count > 0) {
				hasLocation = true;
			}

			cursor.close();
			db.close();

		} // try
		catch (Exception e) {

			e.printStackTrace();
		}

		return hasLocation;
	}// do we have a home or work location

	public boolean hasHome() {

		boolean has = false;
		try {
			String selectQuery = "SELECT * FROM " + TABLE_LOCATION
					+ " WHERE verified='Home'";

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			cursor.moveToFirst();
			int count = cursor.getCount();
			if (count > 0) {
				has = true;
			}

			cursor.close();
			db.close();
		} // try
		catch (Exception e) {

			e.printStackTrace();
		}

		return has;
	}// do we have a home location

	public boolean hasBusiness() {

		boolean hasLocation = false;
		try {
			String selectQuery = "SELECT * FROM " + TABLE_LOCATION
					+ " WHERE verified='Work'";

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			cursor.moveToFirst();
			int count = cursor.getCount();
			if (count > 0) {
				hasLocation = true;
			}

			cursor.close();
			db.close();
		} // try
		catch (Exception e) {

			e.printStackTrace();
		}

		return hasLocation;
	}// do we have a Business/Work location

	/**
	 * Getting all locations from database
	 * */
	public ArrayList<HashMap<String, String>> getLocations() {

		// Rows are sorted by type text and then by newest id within each type. NULL types sort
		// first, then 'Home' before 'Work', because H comes before W.
		String selectQuery = "SELECT * FROM " + TABLE_LOCATION
				+ " ORDER BY verified ASC, id DESC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		ArrayList<HashMap<String, String>> locations = new ArrayList<HashMap<String, String>>();
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			if (cursor.getCount() > 0) {
				do {
					HashMap<String, String> location = new HashMap<String, String>();
					// getString returns the integer id as text, for example "12".
					location.put("id", cursor.getString(cursor.getColumnIndex(KEY_ID)));
					location.put("title", cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
					location.put("street", cursor.getString(cursor.getColumnIndex(KEY_STREET)));
					location.put("address", cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)));
					location.put("address_code", cursor.getString(cursor.getColumnIndex(KEY_ADDRESS_CODE)));
					location.put("latitude", cursor.getString(cursor.getColumnIndex(KEY_LATITUDE)));
					location.put("longitude", cursor.getString(cursor.getColumnIndex(KEY_LONGITUDE)));
					location.put("district", cursor.getString(cursor.getColumnIndex(KEY_DISTRICT)));
					location.put("region", cursor.getString(cursor.getColumnIndex(KEY_REGION)));
					location.put("postcode", cursor.getString(cursor.getColumnIndex(KEY_POSTCODE)));
					// The map keys rename two columns: verified becomes "locationtype" and
					// worldaddress becomes "world_address".
					location.put("locationtype", cursor.getString(cursor.getColumnIndex(KEY_LOCATIONTYPE)));
					location.put("country", cursor.getString(cursor.getColumnIndex(KEY_COUNTRY)));
					location.put("world_address", cursor.getString(cursor.getColumnIndex(KEY_WORLD_ADDRESS)));
					location.put("area", cursor.getString(cursor.getColumnIndex(KEY_AREA)));
					location.put("accuracy", cursor.getString(cursor.getColumnIndex(KEY_ACCURACY)));
					location.put("timestamp", cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)));

					// add the final object to a list!
					locations.add(location);
					cursor.moveToNext(); // move to the next row
				} while (!cursor.isAfterLast()); // if nothing else then while
				// true!
			}
		}

		cursor.close();
		db.close();

		return locations;
	}//get all locations

	/**
	 * Getting location data from database
	 * */
	public HashMap<String, String> getLocation(int id) {
		HashMap<String, String> location = new HashMap<String, String>();
		// The id is an int joined into the SQL as a number. If no row has that id, the map is
		// returned empty, so callers can test isEmpty.
		String selectQuery = "SELECT * FROM " +
				  "locations"  
				  + " WHERE id="+id+" ORDER BY id ASC;";

		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			location.put("id", cursor.getString(cursor.getColumnIndex(KEY_ID)));
			location.put("title",cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
			location.put("street",cursor.getString(cursor.getColumnIndex(KEY_STREET)));
			location.put("address",cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)));
			location.put("address_code", cursor.getString(cursor.getColumnIndex(KEY_ADDRESS_CODE)));
			location.put("latitude", cursor.getString(cursor.getColumnIndex(KEY_LATITUDE)));
			location.put("longitude", cursor.getString(cursor.getColumnIndex(KEY_LONGITUDE)));
			location.put("district", cursor.getString(cursor.getColumnIndex(KEY_DISTRICT)));
			location.put("region", cursor.getString(cursor.getColumnIndex(KEY_REGION)));
			location.put("postcode", cursor.getString(cursor.getColumnIndex(KEY_POSTCODE)));
			location.put("locationtype", cursor.getString(cursor.getColumnIndex(KEY_LOCATIONTYPE)));
			location.put("country", cursor.getString(cursor.getColumnIndex(KEY_COUNTRY)));
			location.put("world_address", cursor.getString(cursor.getColumnIndex(KEY_WORLD_ADDRESS)));
			location.put("area", cursor.getString(cursor.getColumnIndex(KEY_AREA)));
			location.put("accuracy", cursor.getString(cursor.getColumnIndex(KEY_ACCURACY)));
			location.put("timestamp", cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)));
		}
		cursor.close();
		db.close();

		return location;
	}//get a location

	/**
	 * Any insert failure is printed and swallowed, so the caller gets no signal.
	 */
	public void addMessage(String title, String body, String timestamp) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(KEY_TITLE, title);
			values.put(KEY_MSG_BODY, body);
			values.put(KEY_TIMESTAMP, timestamp);

			// Inserting Row
			db.insert(TABLE_MESSAGE, null, values);

			db.close(); // Closing database connection
		} // try
		catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	public ArrayList<HashMap<String, String>> getMessages() {
		ArrayList<HashMap<String, String>> allmessages = new ArrayList<HashMap<String, String>>();

		try {
			// Newest messages come first by descending id.
			String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE + " ORDER BY id DESC";

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				if (cursor.getCount() > 0) {
					do {
						HashMap<String, String> msg = new HashMap<String, String>();
						
						msg.put("id", cursor.getString(cursor.getColumnIndex(KEY_ID)));
						msg.put("title", cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
						msg.put("body", cursor.getString(cursor.getColumnIndex(KEY_MSG_BODY)));
						msg.put("timestamp", cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)));

						// adding to list
						allmessages.add(msg);
						cursor.moveToNext(); // move to the next row
					} while (!cursor.isAfterLast()); // if nothing else then
													// while true!
				}
			}
			cursor.close();
			db.close();
		} // try
		catch (Exception ex) {

			ex.printStackTrace();
		}
		return allmessages;
	}//return all messages

	public HashMap<String, String> getMessage(int id) {
		HashMap<String, String> msg = new HashMap<String, String>();
		try {

			// If no row has that id, an empty map is returned.
			String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE + " WHERE id="+ id;

			SQLiteDatabase myDatabase = this.getReadableDatabase();
			Cursor cursor = myDatabase.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				if (cursor.getCount() > 0) {
					msg.put("id", cursor.getString(cursor.getColumnIndex(KEY_ID)));
					msg.put("title", cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
					msg.put("body", cursor.getString(cursor.getColumnIndex(KEY_MSG_BODY)));
					msg.put("timestamp", cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP)));
				}
			}

			cursor.close();
			myDatabase.close();
		} // try
		catch (Exception ex) {

			ex.printStackTrace();
		}
		return msg;
	}//return a message

	public void deleteLocation(String id) {
		try {
			// removing data from database
			SQLiteDatabase dbw = this.getWritableDatabase();
			// One string is tested against id, address_code and address. For example, "5" removes
			// the row with id 5 and any row whose address code or address is "5".
			dbw.delete(TABLE_LOCATION, KEY_ID + "=?" + " OR "
					+ KEY_ADDRESS_CODE + "=?" + " OR " + KEY_ADDRESS
					+ "=?", new String[]{String.valueOf(id), String.valueOf(id), String.valueOf(id)});
			dbw.close();
		} // try
		catch (Exception ex) {

			ex.printStackTrace();
		}
	}//delete location

	public void deleteLocationByName(String name) {
		try {
			// removing data from database
			SQLiteDatabase dbw = this.getWritableDatabase();
			// Every row with that exact title is removed, not just the first.
			dbw.delete(TABLE_LOCATION, KEY_TITLE + "=?",
					new String[]{String.valueOf(name)});
			dbw.close();
		} // try
		catch (Exception ex) {

			ex.printStackTrace();
		}
	}//delete all locations with a particular name

	public void deleteLocationByType(String type) {
		try {
			// removing data from database
			SQLiteDatabase dbw = this.getWritableDatabase();
			// Every row of that type is removed. addLocation calls this before saving a new Home
			// or Work entry.
			dbw.delete(TABLE_LOCATION, KEY_LOCATIONTYPE + "=?",
					new String[]{String.valueOf(type)});
			dbw.close();
		} // try
		catch (Exception ex) {

			ex.printStackTrace();
		}
	}//delete all locations of a particular type
	
	/**
	 * A separate enum from the one in AsaasePOIDB, with its own INSTANCE and flag, so the two
	 * never share state even though both open this database.
	 */
	public static enum SQLiteManager
	{

		INSTANCE;
		SQLiteHandler dbHelper;

		private boolean isDbClosed = true;
		private SQLiteDatabase db;


		public void init(Context context)
		{
			dbHelper = new SQLiteHandler(context);

			// Calling init again while open creates a new helper, but db stays the connection from
			// the first one.
			if (isDbClosed == true)
			{
				isDbClosed = false;
				db = dbHelper.getWritableDatabase();
			}
		}

		/**
		 * Reports the inverse of the closed flag
		 *
		 * @return True if open, false if closed
		 */
		public boolean isDatabaseOpen()
		{
			return !isDbClosed;
		}

		/**
		 * Close the database and its helper
		 */
		public void closeDatabase()
		{
			if (isDbClosed == false)
			{
				if (db != null)
				{
					// The flag is set before closing, so a second call returns at once.
					isDbClosed = true;
					db.close();
					dbHelper.close();
				}
			}
		}
	};
}
