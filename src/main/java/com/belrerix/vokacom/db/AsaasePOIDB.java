/*
 * Looks up points of interest by name from a prebuilt, read-only SQLite file in the app's files
 * directory; the helper's onCreate and onUpgrade do nothing, so it never builds that file's
 * schema. The constructor records the directory, and searchPoiLocation opens the file through
 * openDataBase, runs one LIKE query, copies each row into a map and closes the connection, so each
 * search opens and closes its own handle. The nested enum keeps one writable connection to the
 * SQLiteHandler database, together with an open/closed flag.
 */
package com.belrerix.vokacom.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class AsaasePOIDB extends SQLiteOpenHelper {

	private static final String TAG = SQLiteHandler.class.getSimpleName();

	private String DB_PATH;
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "asaase_poi_db.db";
	
	private SQLiteDatabase mDataBase;

	public AsaasePOIDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// The path comes from getFilesDir rather than the databases directory that
		// getWritableDatabase would use; openDataBase joins it with DATABASE_NAME.
		DB_PATH = context.getFilesDir().getAbsolutePath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}
	
	public boolean openDataBase() throws SQLException {
	    String myPath = DB_PATH + "/" + DATABASE_NAME;
	    // Opened read-only straight from the file path, so the "poi" table must already exist in
	    // that file; a file that can't be opened, such as one not downloaded yet, answers false.
	    try {
	        mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	    } catch (SQLException e) {
	        return false;
	    }
	    return mDataBase != null;
	}
	
	public ArrayList<HashMap<String, String>> searchPoiLocation(String locationName) {
		
		boolean isOpened = openDataBase();
		ArrayList<HashMap<String, String>> allpoi = new ArrayList<HashMap<String, String>>();

		if(isOpened){
			String select_query = "";
			// Only surrounding whitespace is removed, so "  " becomes "", and the empty-term case
			// returns an empty list without querying.
			locationName = locationName.trim();
			
			if(locationName.isEmpty()){
				mDataBase.close();
				return allpoi;
			}
			
			// Name, street and district are joined with spaces, so a term that spans two fields
			// can match. A NULL in any of the three makes the whole joined value NULL in SQLite,
			// so that row never matches. At most 40 rows come back.
			select_query = "SELECT * FROM poi WHERE  (name || ' ' || street || ' ' || district) LIKE ? limit 40";
			// The term is bound as a parameter wrapped in %, giving a substring match. A % or _
			// typed by the user still acts as a LIKE wildcard.
			Cursor cursor = mDataBase.rawQuery(select_query, new String[]{"%" + locationName + "%"});
	 
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				if(cursor.getCount() > 0){
					do {
						HashMap<String, String> poi = new HashMap<String, String>();
						poi.put("name", cursor.getString(cursor.getColumnIndex("name")));
						poi.put("district", cursor.getString(cursor.getColumnIndex("district")));
						poi.put("area", cursor.getString(cursor.getColumnIndex("area")));
						poi.put("street", cursor.getString(cursor.getColumnIndex("street")));
						poi.put("region", cursor.getString(cursor.getColumnIndex("region")));
						poi.put("type", cursor.getString(cursor.getColumnIndex("type")));
						poi.put("longitude", cursor.getString(cursor.getColumnIndex("longitude")));
						poi.put("latitude", cursor.getString(cursor.getColumnIndex("latitude")));  
						allpoi.add(poi);
						
						cursor.moveToNext();
					} while (!cursor.isAfterLast());
				}
			}
			cursor.close();
			mDataBase.close();
		}
	    return allpoi;
	}

	public void addMessage(String title, String message, String datetime) {
		SQLiteDatabase db = getWritableDatabase();
	}

	/**
	 * Singleton holding one writable SQLiteHandler connection; init must run before the flag
	 * reports open, and closeDatabase resets it.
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

			// A repeat init while open still replaces dbHelper but keeps db from the first helper.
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
					isDbClosed = true;
					db.close();
					dbHelper.close();
				}
			}
		}
	};
}
