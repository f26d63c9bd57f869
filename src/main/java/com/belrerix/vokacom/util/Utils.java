/*
 * Static helpers for an Android app: random strings, dialogs, timestamps, dash-grouping of
 * location codes, and reads of user settings through AppSharedPreferences. Country and language
 * codes read from preferences feed isTvpCountry, and such codes are what GetUserLocale maps to
 * locale codes. getDeviceID creates a UUID on its first call and saves it, so later calls return
 * that stored value. The methods keep no fields of their own; the only state they share is what
 * sits in preferences and the private config file.
 */
package com.belrerix.vokacom.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belrerix.vokacom.AppSharedPreferences;
import com.belrerix.vokacom.ChooseLanguage;
import com.belrerix.vokacom.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class Utils {

    /**
     * Pool that getRandomString draws from, one uniform pick per character.
     */
    private static final String ALLOWED_CHARACTERS="0123456789qwertyuiopasdfghjklzxcvbnm!@$#^&*()";

    /**
     * Each position is drawn independently with nextInt over the pool length, so characters may
     * repeat; a size of zero yields an empty string.
     */
    public static String getRandomString(int sizeOfRandomString){
        Random random=new Random();
        StringBuilder sb=new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }


    /**
     * Shows a titled message with one button whose listener does nothing, so pressing it only
     * dismisses the dialog.
     */
    public static void ShowMsgBox(final Context context,String sTitle, String sMsg) {

        new AlertDialog.Builder(context)
                .setIcon(R.drawable.locationicon)
                .setTitle(sTitle)
                .setMessage(sMsg)

                .setPositiveButton(R.string.okay_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    public static String  getDateTime() {
        // A new formatter is built per call, since SimpleDateFormat instances are not thread-safe;
        // the result uses the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String formatCountryAddress(String address){
        // Groups the code first, then drops the country prefix and its dash, so "GQ12345678901"
        // becomes "GQ-1234-567-8901" and then "1234-567-8901".
        return formatAddress(address).replace("GQ-","").replace("LR-","").replace("GH-","").replace("BW-","").replace("NA-","").replace("MU-","");
    }


    /**
     * Null or empty input returns an empty string; otherwise dashes and spaces are removed and the
     * code is regrouped by its two-letter prefix, ending in a four-character group.
     */
    public static  String formatAddress(String address){
        String formattedStr="";

        if(address==null) {
            return formattedStr;
        }else if(address.isEmpty()){
            return formattedStr;
        }

        //Strip out the dashes and spaces

        formattedStr=address.replace("-","");
        formattedStr=formattedStr.replace(" ","");

        try {
            // The prefix test runs on an uppercased copy, so lowercase input matches too; after
            // the prefix, GQ takes a 4-character group, LR, BW and NA take 5, GH takes 2, and
            // every other prefix gets no fixed group.
            if(formattedStr.toUpperCase().startsWith("GQ"))
                formattedStr=formattedStr.substring(0,2)+"-"+formattedStr.substring(2,6)+"-"+formattedStr.substring(6,formattedStr.length()-4)+"-"+formattedStr.substring(formattedStr.length()-4);
            else if(formattedStr.toUpperCase().startsWith("LR"))
                formattedStr=formattedStr.substring(0,2)+"-"+formattedStr.substring(2,7)+"-"+formattedStr.substring(7,formattedStr.length()-4)+"-"+formattedStr.substring(formattedStr.length()-4);
            else if(formattedStr.toUpperCase().startsWith("BW"))
                formattedStr=formattedStr.substring(0,2)+"-"+formattedStr.substring(2,7)+"-"+formattedStr.substring(7,formattedStr.length()-4)+"-"+formattedStr.substring(formattedStr.length()-4);
            else if(formattedStr.toUpperCase().startsWith("NA"))
                formattedStr=formattedStr.substring(0,2)+"-"+formattedStr.substring(2,7)+"-"+formattedStr.substring(7,formattedStr.length()-4)+"-"+formattedStr.substring(formattedStr.length()-4);
            else if(formattedStr.toUpperCase().startsWith("GH"))
                formattedStr=formattedStr.substring(0,2)+"-"+formattedStr.substring(2,4)+"-"+formattedStr.substring(4,formattedStr.length()-4)+ "-"+formattedStr.substring(formattedStr.length()-4);
            else
                //for all TVPs and others
                formattedStr=formattedStr.substring(0,2)+"-"+formattedStr.substring(2,formattedStr.length()-4)+ "-"+formattedStr.substring(formattedStr.length()-4);
        } catch (StringIndexOutOfBoundsException e) {
            // A code too short for its groups, such as a partly typed one, is left ungrouped.
        }

        // Uppercasing happens once here, so even an ungrouped short code comes back in capitals;
        // for example "gh 12-3456789" becomes "GH-12-345-6789", and an unknown prefix such as
        // "AB123456" becomes "AB-12-3456".
        return formattedStr.toUpperCase();
    }

    /**
     * Continue opens ChooseLanguage with the given context, and Cancel only closes the dialog.
     */
    public static void remindUserToRegister(final Context context){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);

        builder.setMessage(R.string.prompt_register_on_asaase_msg)
                .setTitle(R.string.prompt_register_on_asaase_title)
                .setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent newIntent=new Intent(context,ChooseLanguage.class);
                        context.startActivity(newIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        builder.show();
    }

    public static String getUserTelephone(Context context){
        // These getters pass "gh" as the fallback argument to AppSharedPreferences.get; the
        // language getter below passes "en".
        return AppSharedPreferences.get(context,"gh",Const.UserTelephone);
    }
    public static String getUserName(Context context){
        return AppSharedPreferences.get(context,"gh",Const.UserName);
    }

    public static boolean isTvpCountry(Context context){
        String userCountryCode=Utils.getUserCountryCode(context);
        // The match is case-sensitive, so a stored "BW" would not count; "sa" is in this list even
        // though formatCountryAddress strips no "SA-" prefix.
        List<String> tvpCountries =  Arrays.asList(new String[]{"bw", "na", "mu","sa"});
        return tvpCountries.contains(userCountryCode);
    }

    /**
     * Case-insensitive match on the two fixed words; a null argument throws NullPointerException.
     */
    public static boolean isHomeOrWorkAddress(String str){
        return  str.toLowerCase().equals("home") || str.toLowerCase().equals("work");
    }

    public static String getUserCountry(Context context){
        return AppSharedPreferences.get(context,"gh",Const.UserCountry);
    }
    public static String getUserCountryCode(Context context){
        return AppSharedPreferences.get(context,"gh",Const.UserCountryCode);
    }

    public static String getUserLanguageCode(Context context){
        return AppSharedPreferences.get(context,"en",Const.UserLanguageCode);
    }

    /**
     * Opens an intent pinned to the Google Maps app; where that app is missing, a toast says so.
     */
    public static void startMapsApp(Context context, Intent mapIntent) {
        // startActivity throws ActivityNotFoundException when nothing can handle the intent, so
        // catching it turns a crash into a long toast.
        try {
            context.startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.maps_app_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    public static void hideKeyboardFrom(Context context, View view) {
        // The view's window token tells the input method which window's keyboard to close; the
        // flags argument is zero.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * MODE_PRIVATE writes config.txt in the app's private files directory, replacing any earlier
     * content; an IOException is only logged.
     */
    private static void writeToFile(String data,Context context) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("config.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Both ends are inclusive: with min 1 and max 6, nextInt(6) gives 0 to 5, and adding 1 gives 1
     * to 6; equal or reversed bounds are rejected.
     */
    private static int getRandomNumberInRange(int min, int max) {

        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * With an empty fallback, a missing telephone counts as unregistered, and so does the
     * anonymous placeholder number.
     */
    public static boolean isUserRegistered(Context context) {
        String strUserTelephone=AppSharedPreferences.get(context,"",Const.UserTelephone);
        if(!strUserTelephone.equals("") && !strUserTelephone.equals(Const.AnonymousTelephone))
            return true;
        else
            return false;
    }

    /**
     * An empty stored value means no ID yet, so a random UUID is made and saved; later calls read
     * it back until preferences are cleared.
     */
    public static String getDeviceID(Context context) {
        String strDeviceID=AppSharedPreferences.get(context,"",Const.DeviceID);

        if (strDeviceID.equals("")) {
            //generate a new device ID
            strDeviceID= UUID.randomUUID().toString();

            AppSharedPreferences.put(context,strDeviceID,Const.DeviceID);

        }
        return strDeviceID;
    }

    /**
     * Country and language pick a locale code, and any unmatched pair falls back to "gh":
     * ("eq","fr") gives "ef", but ("eq","de") gives "gh". For mu, bw, na and sa the language is
     * ignored, and "sa" maps to "na". Null arguments throw at the first equals call.
     */
    public static String GetUserLocale(String userCountryCode, String userLang) {

        String strUserLocale = "gh";

        if (userCountryCode.equals("eq") && userLang.equals("es")) {
            strUserLocale = "eq";

        } else if (userCountryCode.equals("eq") && userLang.equals("en")) {
            strUserLocale = "ee";

        } else if (userCountryCode.equals("eq") && userLang.equals("fr")) {
            strUserLocale = "ef";

        } else if (userCountryCode.equals("gh") && userLang.equals("en")) {
            strUserLocale = "gh";

        } else if (userCountryCode.equals("gh") && userLang.equals("fr")) {
            strUserLocale = "gf";

        } else if (userCountryCode.equals("gh") && userLang.equals("es")) {
            strUserLocale = "ge";

        } else if (userCountryCode.equals("lr") && userLang.equals("en")) {
            strUserLocale = "lr";

        } else if (userCountryCode.equals("lr") && userLang.equals("es")) {
            strUserLocale = "le";

        } else if (userCountryCode.equals("lr") && userLang.equals("fr")) {
            strUserLocale = "lf";

        } else if (userCountryCode.equals("mu")) {
            strUserLocale = "mu";

        } else if (userCountryCode.equals("bw")) {
            strUserLocale = "bw";

        } else if (userCountryCode.equals("na")) {
            strUserLocale = "na";
        }else if (userCountryCode.equals("sa")) {
            strUserLocale = "na";
        }
        return strUserLocale;
    }
}
