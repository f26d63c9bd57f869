/*
 * Gathers what a navigation session needs (a start fix, a destination and a spoken language) and
 * hands them to FamekoActivity. onCreate requests fine location or, if it is already granted,
 * obtains the LocationManager through StartLocationRequest; a denial finishes the activity. The
 * options menu sets SelectedLang. CallAsaaseApi looks up a destination's centre coordinates
 * through a Volley JSON request. StartNavigation checks that both start and destination are
 * present before launching navigation.
 */
package com.belrerix.vokacom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartNavigator extends AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult; the value 100 only has to agree between
     * the request and that switch.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 100;
    /**
     * Zero metres and zero milliseconds: passed to requestLocationUpdates, they impose no minimum
     * spacing between updates.
     */
    public static final int LOCATION_UPDATE_MIN_DISTANCE = 0;
    public static final int LOCATION_UPDATE_MIN_TIME = 0;
    protected LocationManager mLocationManager;
    protected LocationListener locationListener;
    /**
     * Start coordinates are boxed Doubles, so null can mean there is no fix yet, which
     * StartNavigation checks before launching.
     */
    Double StartLat;
    Double StartLon;
    /**
     * Language forwarded to FamekoActivity as "Lang"; it starts as English and changes from the
     * options menu.
     */
    String SelectedLang = "English";
    RequestQueue queue;
    /**
     * Sent as the AsaaseUser header on each lookup request.
     */
    String AsaaseApi = "VGhpcyBJcyBUaGUgQW5kcm9pZCBVc2Vy";
    /**
     * Sent as the X-Android-Cert header, alongside the package name.
     */
    String AppSignature = "YOUR_APP_CERT_FINGERPRINT";
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            StartLat = location.getLatitude();
            StartLon = location.getLongitude();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adder);

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // Without the permission, location setup waits for onRequestPermissionsResult. init runs
        // in both cases without waiting for the answer.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_FINE_LOCATION);
        } else {
            StartLocationRequest();
        }
        init();
    }

    /**
     * The MissingPermission warning is suppressed because callers reach this only after the
     * fine-location check passes or the permission is granted.
     */
    @SuppressLint("MissingPermission")
    public void StartLocationRequest() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        getCurrentLocation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A menu choice sets the language for the next StartNavigation call. Spanish and French
     * consume the event; any other item resets the language to English before the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.spanish:
                SelectedLang = "Spanish";
                return true;
            case R.id.french:
                SelectedLang = "French";
                return true;

            default:
                SelectedLang = "English";
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result is read, since one permission was requested. An empty array
            // from a cancelled dialog counts as a denial and closes the activity.
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    StartLocationRequest();

                } else {

                    // Without location permission the navigator cannot run.
                    Toast.makeText(this, "Location request denied. GeoAddress cannot continue!", Toast.LENGTH_LONG).show();

                    finish();
                }
                return;
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void getCurrentLocation() {
        Location lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastLocation != null) {
            mLocationListener.onLocationChanged(lastLocation);
        }
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
    }

    private void init() {
        final EditText destination = findViewById(R.id.destination_address);
        findViewById(R.id.button_start_navigator).setOnClickListener(v -> CallAsaaseApi(destination.getText().toString().trim()));
    }

    /**
     * Looks up coordinates for an address name. The name is URL-encoded into the query string, and
     * a progress dialog shows while the request runs. A response containing a "Table" array sends
     * the CenterLatitude and CenterLongitude of its first row to StartNavigation.
     */
    private void CallAsaaseApi(String asaaseadd) {

        String url = Const.LookupUrl + "?Action=GetLocation&GPSName=" + Uri.encode(asaaseadd);

        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Getting Location...");
        pd.show();

        // One queue serves every lookup of this screen.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }

// Request a JSON response from the provided URL.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Double postOfficeLat;
                        Double postOfficeLon;

                        // This is a substring test on the whole JSON text, so any occurrence of
                        // "Table" takes this branch. A missing or empty array then throws in
                        // getJSONArray or getJSONObject(0), and the JSONException message is
                        // shown.
                        if (response.toString().contains("Table")) {

                            try {
                                JSONObject AsaaseResult = response.getJSONArray("Table").getJSONObject(0);

                                // getDouble throws JSONException when a field is missing or not
                                // numeric, which leads to the same toast.
                                postOfficeLat = AsaaseResult.getDouble("CenterLatitude");
                                postOfficeLon = AsaaseResult.getDouble("CenterLongitude");

                                StartNavigation(postOfficeLat, postOfficeLon);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            }


                        } else {

                            Toast.makeText(getApplicationContext(), "GeoAddress Address Not Found",
                                    Toast.LENGTH_LONG).show();

                        }


                        // The dialog is dismissed after every response, whether or not a location
                        // was found.
                        pd.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Toast.makeText(getApplicationContext(), error.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            // Every request carries the package name, the certificate value, a device ID and the
            // AsaaseUser value as headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Android-Package", "com.example.navigator");
                params.put("X-Android-Cert", AppSignature);
                params.put("DeviceID", "436436366457676878788");
                params.put("AsaaseUser", AsaaseApi);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(jsonRequest);

    }

    /**
     * Launches FamekoActivity only when all four coordinates are set, checking the start fix
     * first. For example, a null StartLat shows the no-start message even if the destination is
     * present. The bundle carries Lang plus StartLat, StartLon, DestLat and DestLon as doubles.
     */
    private void StartNavigation(Double DestLat, Double DestLon) {

        if ( StartLon != null && StartLat != null) {
            if ( DestLat != null && DestLon != null) {
                Bundle mBundle = new Bundle();

                mBundle.putString("Lang", SelectedLang);
                mBundle.putDouble("StartLat", StartLat);
                mBundle.putDouble("StartLon", StartLon);
                mBundle.putDouble("DestLat", DestLat);
                mBundle.putDouble("DestLon", DestLon);
                Intent intent = new Intent(this, FamekoActivity.class);
                intent.putExtras(mBundle);
                startActivity(intent);
            } else {
                Utils.ShowMsgBox(this, "No destination location generated", "Please generate destination address");
            }
        } else {
            Utils.ShowMsgBox(this, "No start location generated", "Please make sure your GPS location is turned");
        }

    }
}
