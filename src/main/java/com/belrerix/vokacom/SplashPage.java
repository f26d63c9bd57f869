/*
 * Acts as the launch screen: it applies the stored locale, shows a country background for a
 * signed-in user, then decides where to go next. When no API URL is stored yet, it runs a
 * two-request key exchange. StartRSAEncryption fetches a public key and RSA-encrypts a fresh
 * random key, then SetRSAEncryption sends that blob and AES-decrypts the reply into an Android key
 * and an API URL, both saved to preferences. Later launches wait SPLASH_DISPLAY_LENGTH
 * milliseconds instead. Both paths end in a fine-location permission check, and
 * onRequestPermissionsResult then routes to startLoginCheck or straight to ChooseLanguage.
 */
package com.belrerix.vokacom;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrerix.vokacom.util.AESenc;
import com.belrerix.vokacom.util.AsaaseApi;
import com.belrerix.vokacom.util.AsaaseApiResponse;
import com.belrerix.vokacom.util.AsaaseLog;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.RSA;
import com.belrerix.vokacom.util.Utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SplashPage extends AppCompatActivity {

    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 101;
    /**
     * Request code shared by both location requests in this class; onRequestPermissionsResult
     * matches on it, so changing one side without the other leaves the result unhandled.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 100;
    /**
     * Delay in milliseconds before the permission check, on launches that already have a stored
     * API URL; 3000 gives a three-second splash.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;
    /**
     * Data URI of the launching intent, kept so startLoginCheck can forward destination query
     * parameters to MainActivity; it is null when the activity was opened without one.
     */
    Uri AsaaseUrlData;
    /**
     * Shared request helper; its urlString is set to apiurlString before each key-exchange call.
     */
    AsaaseApi apiReq;
    /**
     * Progress dialog created by StartRSAEncryption and later dismissed or hidden by the callbacks
     * and the error prompt; it is null until StartRSAEncryption has run.
     */
    ProgressDialog pd;
    /**
     * Endpoint for both key-exchange requests, used before any API URL has been stored; read from
     * the Const.ApiDataUrl setting.
     */
    String apiurlString = Const.ApiDataUrl;
    boolean toUserLogin = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Read first so that a deep link's destination survives until startLoginCheck runs, which
        // may be after the splash delay and a permission prompt.
        AsaaseUrlData = intent.getData();

        apiReq = new AsaaseApi(this);

        String UserCntryCd = Utils.getUserCountryCode(SplashPage.this);
        String UserLanguage = Utils.getUserLanguageCode(SplashPage.this);
        // The locale is applied before setContentView, so the inflated layout and its string
        // resources resolve in the user's language.
        setLocale(Utils.GetUserLocale(UserCntryCd, UserLanguage));

        // requestWindowFeature must come before setContentView; Android throws if a window feature
        // is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash_page);

        LinearLayout Lin_Nav_Footer = (LinearLayout)findViewById(R.id.page_container);
        TextView CountryName = findViewById(R.id.textView_country);
        TextView AppTitle = findViewById(R.id.textViewAppTitle);
        ImageView coatOfArms = findViewById(R.id.splashscreen);
        TextView AllRightsReserved = findViewById(R.id.allrightsreserved);
        TextView slogantext = findViewById(R.id.slogantext);
        RelativeLayout bannerlay = findViewById(R.id.bannerback);

        // Only a signed-in user gets a country background. Codes are compared in lower case, so
        // "gh" shows the Accra street scene and "Ghana". An unlisted code matches no branch and
        // keeps the layout's own background and country text.
        if(AppSharedPreferences.get(SplashPage.this,false,Const.UserLogin)) {
            if (UserCntryCd.equals("lr")) {
                Lin_Nav_Footer.setBackgroundResource(R.drawable.lrimg);
                CountryName.setText("Liberia");
            }else if (UserCntryCd.equals("eq")) {
                Lin_Nav_Footer.setBackgroundResource(R.drawable.eqimg2);
                CountryName.setText("Guinea Ecuatorial");
            } else if (UserCntryCd.equals("gh")) {
                Lin_Nav_Footer.setBackgroundResource(R.drawable.accrastreetscene);
                CountryName.setText("Ghana");
            }
            else if (UserCntryCd.equals("bw")) {
                Lin_Nav_Footer.setBackgroundResource(R.drawable.botswana);
                CountryName.setText("Botswana");
            }

            else if (UserCntryCd.equals("na")) {
                Lin_Nav_Footer.setBackgroundResource(R.drawable.namibia);
                CountryName.setText("Namibia");
            }
            else if (UserCntryCd.equals("mu")) {
                Lin_Nav_Footer.setBackgroundResource(R.drawable.mauritius);
                CountryName.setText("Mauritius");
            }
            else if (UserCntryCd.equals("sa")) {
                Lin_Nav_Footer.setBackgroundResource(R.drawable.southafrica);
                CountryName.setText("South Africa");
            }

        }else{
            // Users who are not signed in always see the generic label, whatever country is
            // stored.
            CountryName.setText("Global");
        }

        // A missing APIURL means the key exchange has never completed, so the exchange starts at
        // once with no splash delay. Once SetRSAEncryption stores the URL, later launches take the
        // delayed branch.
        if (AppSharedPreferences.get(SplashPage.this,null, Const.APIURL) == null) {

            StartRSAEncryption();

        } else {

            /* After the splash delay, check the location permission
             * and continue with the login check.*/
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Back before the delay ends finishes the splash; nothing opens after that.
                    if (isFinishing()) return;
                    toUserLogin = false;

                    int permissionCheck = ContextCompat.checkSelfPermission(SplashPage.this,
                            Manifest.permission.ACCESS_FINE_LOCATION);

                    // Asks for fine location and foreground service together. Nothing more happens
                    // here; the answer arrives in onRequestPermissionsResult, which continues the
                    // flow.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(SplashPage.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.FOREGROUND_SERVICE},
                                MY_PERMISSIONS_REQUEST_FINE_LOCATION);

                    } else {

                        //Start Login Process
                        startLoginCheck();
                    }


                }
            }, SPLASH_DISPLAY_LENGTH);
        }

        // Logs the splash visit under the Const.SplashPage tag, with the language code appended.
        AsaaseLog.write(this, Const.SplashPage+UserLanguage);

    }

    /**
     * First step of the key exchange. The cancelable progress dialog stays up across both
     * requests, until SetRSAEncryption or an error path dismisses it.
     */
    public void StartRSAEncryption() {

        pd = new ProgressDialog(this);
        pd.setCancelable(true);
        pd.setMessage("Please wait... Fetching required data.");
        pd.show();

        Map<String, String> params = new HashMap<>();

        // The publickey flag asks the endpoint for its RSA public key, which arrives as the raw
        // response body and is passed to rsa.encrypt.
        params.put("publickey", "1");
        apiReq.urlString = apiurlString;
        apiReq.get(params, new AsaaseApiResponse() {
            @Override
            public void onResponse(String response) {
                RSA rsa = new RSA();

                try {

                    // A new 16-character key is generated and stored under Const.APIKey before
                    // encryption, because SetRSAEncryption reads it back from preferences to build
                    // the AES decryptor for the reply.
                    String mRandomKey = Utils.getRandomString(16);
                    AppSharedPreferences.put(SplashPage.this, mRandomKey, Const.APIKey);
                    // The plaintext joins the platform name, the device ID and the new key with
                    // "||", for example "Android||D1||K1", and is encrypted with the fetched
                    // public key.
                    String EncryptedDataB4Submit = rsa.encrypt("Android||" + Utils.getDeviceID(SplashPage.this) + "||" + mRandomKey, response);

                    SetRSAEncryption(EncryptedDataB4Submit);

                } catch (NoSuchAlgorithmException e) {
                    // Every failure, whether from cipher setup, I/O or anything else, is handled
                    // the same way: the dialog closes and the retry prompt appears.
                    e.printStackTrace();
                    pd.dismiss();
                    showPromptConnectError();
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    pd.dismiss();
                    showPromptConnectError();
                } catch (IOException e) {
                    e.printStackTrace();
                    pd.dismiss();
                    showPromptConnectError();
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                    showPromptConnectError();
                }

            }

            @Override
            public void onError(boolean error, String message) {

                // A failed public-key request takes the same retry path as a crypto failure.
                pd.dismiss();
                showPromptConnectError();

            }
        });

    }


    /**
     * Offers a retry that restarts the whole exchange from the public-key request, or a cancel
     * that leaves the user on the splash screen; each choice is logged under its own Const tag.
     */
    private void showPromptConnectError() {
        new AlertDialog.Builder(this)
                .setTitle("Unable to fetch required data.")
                .setIcon(R.drawable.locationicon)
                .setMessage("Please make sure that you are connected to the internet")
                .setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying from the first request generates and stores a new
                                // random key, which replaces the previous one in preferences.
                                pd.dismiss();
                                StartRSAEncryption();
                                AsaaseLog.write(getApplicationContext(), Const.SPTryAgainBtn);

                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                pd.dismiss();
                                AsaaseLog.write(getApplicationContext(), Const.SPCancelBtn);
                            }
                        }).show();
    }


    /**
     * Second step of the key exchange: it sends the RSA-encrypted blob, turns the encrypted reply
     * into stored API settings, and then routes to ChooseLanguage or to a permission request.
     */
    public void SetRSAEncryption(String encstr) {

        try {

            // Reads back the key stored by StartRSAEncryption; the AES decryptor must use the same
            // key that was sent inside the RSA blob.
            String APIKey = AppSharedPreferences.get(this, "", Const.APIKey);

            final AESenc aes = new AESenc(APIKey);

            Map<String, String> params = new HashMap<>();

            params.put("ApiData", encstr);

            apiReq.urlString = apiurlString;
            apiReq.get(params, new AsaaseApiResponse() {
                @Override
                public void onResponse(String response) {

                    pd.dismiss();

                    // Quote characters are stripped from the whole reply, so a quoted string
                    // response such as "X" becomes the bare ciphertext X before decryption.
                    String joinEncData = response.replace("\"", "");

                    String mString = aes.decrypt(joinEncData);

                    // The decrypted text is split at the first "||": "K1||U1" gives the key "K1"
                    // and the URL "U1". The +2 skips both delimiter characters, and any later "||"
                    // stays in the URL. Text without "||" makes indexOf return -1, and substring
                    // then throws StringIndexOutOfBoundsException.
                    String apiAndroidKey = mString.substring(0, mString.indexOf("||"));
                    String apiurl = mString.substring(mString.indexOf("||") + 2);

                    AppSharedPreferences.put(SplashPage.this, apiAndroidKey, Const.APIAndroidKey);
                    AppSharedPreferences.put(SplashPage.this, apiurl, Const.APIURL);
                    // Defaults of Ghana and English are written together with the API settings, so
                    // the country and language preferences are filled as soon as the exchange
                    // succeeds.
                    AppSharedPreferences.put(SplashPage.this, "Ghana", Const.UserCountry);
                    AppSharedPreferences.put(SplashPage.this, "GH", Const.UserCountryCode);
                    AppSharedPreferences.put(SplashPage.this, "English", Const.UserLanguage);
                    AppSharedPreferences.put(SplashPage.this, "EN", Const.UserLanguageCode);
                    toUserLogin = true;

                    int permissionCheck = ContextCompat.checkSelfPermission(SplashPage.this,
                            Manifest.permission.ACCESS_FINE_LOCATION);

                    // Unlike the delayed path, a granted permission here goes straight to
                    // ChooseLanguage without consulting the sign-in flag through startLoginCheck.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(SplashPage.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.FOREGROUND_SERVICE},
                                MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                    } else {


                        /* Create an Intent that will start the ChooseLanguage-Activity. */
                        Intent ChooseLang = new Intent(SplashPage.this, ChooseLanguage.class);
                        startActivity(ChooseLang);
                        // finish removes the splash from the back stack, so pressing Back on the
                        // next screen does not return here.
                        SplashPage.this.finish();
                    }


                }

                @Override
                public void onError(boolean error, String message) {

                    // A failure of this second request takes the same retry path as the first.
                    pd.dismiss();
                    showPromptConnectError();

                }
            });

        } catch (Exception e) {
            // Exceptions raised while building the AES decryptor or issuing the request lead to
            // the same retry prompt as the first step.
            e.printStackTrace();
            pd.dismiss();
            showPromptConnectError();
        }
    }

    /**
     * Builds a Locale from the code returned by Utils.GetUserLocale and writes it into the app
     * Resources configuration. This affects resources loaded afterwards, such as the layout
     * inflated in onCreate.
     */
    public void setLocale(String lang) {

        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Final routing step: a signed-in user goes to MainActivity with any deep-link destination
     * from AsaaseUrlData, and anyone else goes to ChooseLanguage; the splash always finishes.
     */
    public void startLoginCheck(){

        //Logged-in users go to the main screen
        if (AppSharedPreferences.get(SplashPage.this,false,Const.UserLogin)) {

            Intent loginIntent = new Intent(SplashPage.this, MainActivity.class);

            if (AsaaseUrlData != null) {
                // The "da" address takes priority over coordinates. A URI with da, dest_lat and
                // dest_lon passes only "address", while one with only dest_lat and dest_lon passes
                // both coordinates as strings. A lone dest_lat without dest_lon passes nothing.
                String Address = AsaaseUrlData.getQueryParameter("da");
                String Lat = AsaaseUrlData.getQueryParameter("dest_lat");
                String Lon = AsaaseUrlData.getQueryParameter("dest_lon");

                if (Address != null) {
                    Bundle mBundle = new Bundle();
                    mBundle.putString("address", Address);
                    loginIntent.putExtras(mBundle);
                }else if (Lat != null && Lon != null) {
                    Bundle mBundle = new Bundle();

                    mBundle.putString("dest_lat", Lat);
                    mBundle.putString("dest_lon", Lon);
                    loginIntent.putExtras(mBundle);

                }

            }

            startActivity(loginIntent);
            SplashPage.this.finish();

        } else {

            Intent ChooseLang = new Intent(SplashPage.this, ChooseLanguage.class);
            startActivity(ChooseLang);
            SplashPage.this.finish();
        }
    }

    /**
     * Called when location is refused. It shows nothing and always continues to ChooseLanguage, so
     * a signed-in user who refuses the permission does not reach MainActivity from here.
     */
    public void alertPermissionRequired(){

        /* Create an Intent that will start the ChooseLanguage-Activity. */
        Intent ChooseLang = new Intent(SplashPage.this, ChooseLanguage.class);
        startActivity(ChooseLang);
        SplashPage.this.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Both location requests use the same code, so this one case serves both the first-run
        // path and the delayed path. Only grantResults[0] is checked, which is the fine-location
        // result because it is listed first; the foreground-service result does not affect
        // routing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startLoginCheck();

                } else {

                    alertPermissionRequired();

                }
            }
        }
    }

}
