/*
 * Shows a calling screen for a contact, sends the last stored location as an emergency message,
 * then dials the contact's number. onCreate reads the stored location from shared preferences and
 * the caller details from the launching intent, fills the views and posts the encrypted request.
 * On success or error, the response handler updates the status line and schedules the call one
 * second later. The call path checks the CALL_PHONE permission, requests it with code 9 when it is
 * missing, and dials from the permission result if it is granted; dialing finishes this activity.
 */
package com.belrerix.vokacom.callapplication;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.belrerix.vokacom.AppSharedPreferences;
import com.belrerix.vokacom.R;
import com.belrerix.vokacom.callapplication.circleImage.CircleImageView;
import com.belrerix.vokacom.util.AsaaseApi;
import com.belrerix.vokacom.util.AsaaseApiResponse;
import com.belrerix.vokacom.util.Const;

import java.util.HashMap;
import java.util.Map;

public class CallingActivityEasyLibPhone extends AppCompatActivity {

    private static String TAG = CallingActivityEasyLibPhone.class.getSimpleName();
    /**
     * These location fields are overwritten by setLocationPoint before onCreate builds the request
     * map.
     */
    String digitalAddress = "";
    String latitude = "";
    String longitude = "";
    int accuracy = 0;
    boolean isGenerated=false;

    String name;
    String number;
    String accountID;
    int avatar;
    CircleImageView avatarView;
    TextView nameView;
    TextView numberView;
    TextView statusView;
    AsaaseApi apiReq;
    Animation slide_down, slide_up;

    /**
     * Passes avatar 0, which onCreate treats as no avatar, so the layout's own image stays.
     */
    public static void placeCall(Context context, String accountID, String name, String number) {
        placeCall(context, accountID, name, number, 0);
    }

    /**
     * The extras written here are the keys that onCreate reads back; the flags open the screen
     * without animation and keep it out of recent tasks.
     */
    public static void placeCall(Context context, String accountID, String name, String number, int avatar) {
        Intent intent = new Intent(context, CallingActivityEasyLibPhone.class);
        intent.putExtra("accountID", accountID);
        intent.putExtra("name", name);
        intent.putExtra("number", number);
        intent.putExtra("avatar", avatar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Static reference to the most recently created instance, set in onCreate; the response
     * callbacks, status updates and permission calls all go through it.
     */
    static CallingActivityEasyLibPhone _context;

    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        // A window feature has to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        apiReq=new AsaaseApi(this);
        setContentView(R.layout.activity_calling);
        // Must run before the parameter map below, because that map copies these fields.
        setLocationPoint();
        Intent callerIntent = getIntent();
        accountID = callerIntent.getStringExtra("accountID");
        number = callerIntent.getStringExtra("number");
        name = callerIntent.getStringExtra("name");
        avatar = callerIntent.getIntExtra("avatar", 0);

        _context=this;
        nameView = (TextView) findViewById(R.id.name);
        numberView = (TextView) findViewById(R.id.number);
        avatarView = (CircleImageView) findViewById(R.id.avatar);
        statusView = (TextView) findViewById(R.id.callStatus);
        slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        nameView.setText(name);
        numberView.setText(number);
        // An avatar of 0 means none was given, so the view keeps whatever image the layout sets.
        if (avatar != 0)
            avatarView.setImageResource(avatar);

        _context.setStatus("Sending location info...");
        Map<String, String> param = new HashMap<String, String>();
        param.put("Action", "SendEmergency");
        param.put("DigitalAddress", digitalAddress);
        param.put("Msg", "Calling for emergency service");
        param.put("CallType", name);
        param.put("lat", latitude);
        param.put("lon", longitude);
        // The map holds only strings, so the int accuracy is concatenated, e.g. 15 becomes "15".
        param.put("Accuracy", ""+accuracy);
        Log.d(TAG, "onCreate: "+param);
        // Both callbacks go on to startCall, so the call is placed whether or not the location
        // reached the server; only the status text differs.
        apiReq.postEncrypted(param, new AsaaseApiResponse() {
            @Override
            public void onResponse(String s) {
                _context.setStatus("Location info sent...");
                startCall();
            }

            @Override
            public void onError(boolean b, String s) {
                Log.d(TAG, "onCreate: "+s);
                _context.setStatus("Location info error NOT sent...");
                startCall();
            }
        });
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    protected void setLocationPoint() {
        latitude = AppSharedPreferences.get(this, "", Const.LastLocationLatitude);
        longitude = AppSharedPreferences.get(this, "", Const.LastLocationLongitude);
        digitalAddress = AppSharedPreferences.get(this, "", Const.LastLocationDigitalAddress);
        accuracy = AppSharedPreferences.get(this, 0, Const.LastLocationAccuracy);
        isGenerated = AppSharedPreferences.get(this, false, Const.IsGeneratedAddress);
    }

    private void startCall() {
        // Runs intentCall 1000 ms later on the looper of the thread that calls startCall.
        new Handler().postDelayed(()->intentCall(),1000);
    }

    private void intentCall() {
        _context.setStatus("Starting Call...");
        // Below Android M (API 23), permissions are granted at install time, so no runtime request
        // is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            phoneCall();}
        else {
            if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                phoneCall();
            }else {
                final String[] PERMISSIONS_STORAGE = {Manifest.permission.CALL_PHONE};
                //Asking request Permissions
                ActivityCompat.requestPermissions(_context, PERMISSIONS_STORAGE, 9);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted = false;
        switch (requestCode) {
            case 9:
                // An empty result array, as when the request is cancelled, counts as denied; any
                // other request code also leaves this false.
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
            default:
                break;
        }
        if (permissionGranted) {
            phoneCall();}
        else {
            Toast.makeText(_context, "You don't assign permission.", Toast.LENGTH_SHORT).show();
        }}
    private void phoneCall() {
        // ACTION_CALL requires CALL_PHONE, and this check runs again because phoneCall is reached
        // from three paths, including the pre-M branch where nothing was checked.
        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The raw number is appended to the tel scheme; for example, "112" becomes tel:112.
            callIntent.setData(Uri.parse("tel:"+number));
            _context.startActivity(callIntent);
            // The calling screen closes once the dialer activity has been started.
            _context.finish();
        } else {
            Toast.makeText(_context, "You have not allowed permission to make call.", Toast.LENGTH_SHORT).show();
        }}

    /**
     * Makes the status line visible on its first use and replaces its text on each call.
     */
    public void setStatus(String status){
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(status);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
