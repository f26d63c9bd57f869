package com.belrerix.vokacom;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * This class is used to save user information on SharedPreference
 */

public class AppSharedPreferences {

    /**
     * put data on appkey sharedpreference for specfic type
     * @param context
     * @param value
     * @param key
     */
    public static void put(Context context, boolean value, String key) {
        // Every value is stored in one private preferences file named by appKey, so all put and
        // get overloads share one namespace and a key reused across types overwrites the earlier
        // value.
        SharedPreferences sp = context.getSharedPreferences(appKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        // apply() writes to disk asynchronously and reports no failure; a get right after still
        // sees the new value because the in-memory map updates first.
        editor.apply();
    }

    /**
     * retriving boolean value from app key each key specified value of this field type
     * @param context  of application
     * @param value  default value if key value is null
     * @param key  name of key
     */
    public static Boolean get(Context context, boolean value, String key) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                appKey, Context.MODE_PRIVATE
        );

        Log.d(TAG, "retriving data from sharedPreference " + key);
        // Returns the default when the key is absent; a key stored under a different type makes
        // getBoolean throw ClassCastException.
        return sharedPreferences.getBoolean(key, value);
    }

    /**
     * set string value of key and save it in app key
     * @param context of application
     * @param value   to save as string
     * @param key     that present string
     */
    public static void put(Context context, String value, String key) {

        SharedPreferences sp = context.getSharedPreferences(appKey, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);

        editor.apply();

        Log.d(TAG, "data stored to sharedPreference " + key);

    }

    /**
     * retriving string value from app key each key specified value of this field type
     * @param context  of application
     * @param value  default value if key value is null
     * @param key  name of key
     */
    public static String get(Context context, String value, String key) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                appKey, Context.MODE_PRIVATE
        );

        Log.d(TAG, "retriving data from sharedPreference " + key);
        // The default is returned only when the key is absent, so callers passing "" get "" for an
        // unset key, never null unless null was stored.
        return sharedPreferences.getString(key, value);
    }

    /**
     * put data on appkey sharedpreference for specfic type
     * @param context
     * @param value
     * @param key
     */
    public static void put(Context context, long value, String key) {
        SharedPreferences sp = context.getSharedPreferences(appKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();

        Log.d(TAG, "data stored to sharedPreference " + key);

    }

    /**
     * retriving long value from app key each key specified value of this field type
     * @param context  of application
     * @param value  default value if key value is null
     * @param key  name of key
     */
    public static long get(Context context, long value, String key) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                appKey, Context.MODE_PRIVATE
        );

        Log.d(TAG, "retriving data from sharedPreference " + key);
        // Reads only values stored with putLong; an int stored under the same key is not widened
        // and throws ClassCastException.
        return sharedPreferences.getLong(key, value);
    }

    /**
     * put data on appkey sharedpreference for specfic type
     * @param context
     * @param value
     * @param key
     */
    public static void put(Context context, int value, String key) {

        SharedPreferences sp = context.getSharedPreferences(appKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
        Log.d(TAG, "data stored to sharedPreference " + key);
    }

    /**
     * retriving int value from app key each key specified value of this field type
     * @param context
     */
    public static int get(Context context, int value, String key) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                appKey, Context.MODE_PRIVATE
        );

        Log.d(TAG, "retriving data from sharedPreference " + key);
        // getInt throws ClassCastException if the key holds a long, so the int and long overloads
        // must not share a key.
        return sharedPreferences.getInt(key, value);
    }

    /**
     * clear data and remove all shared preferences on appkey
     * @param context
     */
    public static void clearAll(Context context) {

        SharedPreferences sp = context.getSharedPreferences(appKey, Context.MODE_PRIVATE);
        // Removes every key in this file, including the saved country, language and telephone.
        sp.edit().clear().apply();
    }

    private static String TAG = "AppSharedPreferences";
    /**
     * Changing this name points every read at a new empty file, so all stored user settings would
     * read as their defaults.
     */
    private static String appKey = "com.ghanapost.ghanapostgps";
}
