/*
 * Shows a summary at the end of a navigation and collects a rating for it. onCreate copies the
 * start and destination coordinates, address parts and preformatted distance, time and speed
 * strings from the intent extras into fields, which keep the defaults 0.0 and "" when there are no
 * extras. The re-navigate button reopens FamekoActivity with start and destination swapped. The
 * done button just closes the screen. setUpRating links five smiley images to sendRating with
 * ratings "1" to "5", and sendRating posts each rating along with the stored coordinates.
 */
package com.belrerix.vokacom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrerix.vokacom.util.AsaaseApi;
import com.belrerix.vokacom.util.AsaaseApiResponse;
import com.belrerix.vokacom.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class FamekoNavigationEnd extends AppCompatActivity {
    String DestArea="";
    String DestRegion="";
    String DestStreet="";
    String DestDistrict="";
    double StartLat=0.0;
    double StartLon=0.0;
    double DestLat=0.0;
    double DestLon=0.0;
    ImageView bad,poor,good,satisfied,verySatisfied;

    TextView durationOfJourney,distanceOfJourney,averageSpeedOfJourney,howSatisfiedAreYou,locationName,performanceTime;

    Button reNavigate,buttonDone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fameko_navigation_end);
        locationName= (TextView) findViewById(R.id.locationName);
        reNavigate= (Button) findViewById(R.id.renavigate);
        durationOfJourney = (TextView) findViewById(R.id.durationOfJourney);
        distanceOfJourney = (TextView) findViewById(R.id.distanceOfJourney);
        averageSpeedOfJourney = (TextView) findViewById(R.id.averageSpeedOfJourney);
        howSatisfiedAreYou= (TextView) findViewById(R.id.howSatisfiedAreYou);
        buttonDone= (Button) findViewById(R.id.completenavigate);

        // Swaps the literal "{0}" placeholder in the question for the app name.
        String satisfiedQuestion=getText(R.string.how_satisfied_are_you).toString().replace("{0}",getText(R.string.app_name));
        howSatisfiedAreYou.setText(satisfiedQuestion);

        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            // Bundle.getDouble returns 0.0 for an absent key, so missing coordinates stay at zero.
            StartLat = bundle.getDouble("StartLat");
            StartLon = bundle.getDouble("StartLon");
            DestLat = bundle.getDouble("DestLat");
            DestLon = bundle.getDouble("DestLon");
            DestArea= bundle.getString("DestArea", "");
            DestRegion= bundle.getString("DestRegion", "");
            DestStreet= bundle.getString("DestStreet", "");
            DestDistrict= bundle.getString("DestDistrict", "");
            String TotalDistant= bundle.getString("TotalDistant", "");
            String TotalTime= bundle.getString("TotalTime", "");
            String AverageSpeed= bundle.getString("AverageSpeed", "");

            // For example Street "Ring Rd", Area "Osu", District "Accra", Region "Greater Accra"
            // gives "Ring Rd, Osu - Accra, Greater Accra"; an empty part leaves its separators in
            // place, as in ", Osu - Accra, ".
            String locationAddress=DestStreet+", "+DestArea+" - "+DestDistrict+", "+DestRegion;
            locationName.setText(locationAddress);
            distanceOfJourney.setText(TotalDistant);
            durationOfJourney.setText(TotalTime);
            averageSpeedOfJourney.setText(AverageSpeed);

        }

        reNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // finish only schedules this activity's destruction, so the code below still
                // builds and starts the next screen.
                finish();
                Bundle bundle = new Bundle();
                // The old destination becomes the start and the old start becomes the destination.
                // The address strings are passed on as received, and the distance, time and speed
                // are not forwarded.
                bundle.putDouble("StartLat",DestLat);
                bundle.putDouble("StartLon",DestLon);
                bundle.putDouble("DestLat", StartLat);
                bundle.putDouble("DestLon", StartLon);
                bundle.putString("DestArea",DestArea);
                bundle.putString("DestDistrict",DestDistrict);
                bundle.putString("DestRegion",DestRegion);
                bundle.putString("DestStreet",DestStreet);

                Intent ghanaPostGPSIntent =  new Intent(FamekoNavigationEnd.this,FamekoActivity.class);
                ghanaPostGPSIntent.putExtras(bundle);
                startActivity(ghanaPostGPSIntent);

            }
        });
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run after setContentView, because it looks up the smiley views.
        setUpRating();

    }

    /**
     * String concatenation turns the coordinates into text, so 5.6037 is sent as "5.6037" and a
     * missing value as "0.0".
     */
    private void sendRating(String rated){


        Map<String, String> params = new HashMap<>();
        params.put("Action", "FamekoNavigationRating"); //Action is need by server
        params.put("Rating", rated); //User rating
        params.put("UserTelephone", Utils.getUserTelephone(this)); //User MSISDN
        params.put("DeviceId", Utils.getDeviceID(this)); //Device id
        params.put("StartLat", StartLat+""); //start of navigation
        params.put("StartLon", StartLon+"");
        params.put("EndLat", DestLat+""); //end of navigation
        params.put("EndLon", DestLon+"");

        //create requst object
        AsaaseApi apiReq = new AsaaseApi(this);

        // The thank-you toast is shown before the request is sent, so it appears even if the
        // request later fails. Each tap sends its own rating, so repeated taps send repeated
        // requests.
        Toast toast= Toast.makeText(this, "We have received your feed back. Thanks for your support.", Toast.LENGTH_LONG);
        toast.show();
        //send request
        apiReq.postEncrypted
                (
                        params,
                        new AsaaseApiResponse() {
                            // The callbacks only write to the log; the user sees no result or
                            // error.
                            @Override
                            public void onResponse(String response) {
                                //proccess the results
                                Log.d("sendRating", "onResponse: " + response);
                            }

                            @Override
                            public void onError(boolean connected, String errorMsg) {
                                Log.d("sendRating", "onResponseError: " + errorMsg);
                            }
                        }
                );

    }

    /**
     * Maps smiley1 to smiley5 to ratings "1" to "5" in that order.
     */
    public void setUpRating(){
        bad = (ImageView) findViewById(R.id.smiley1);
        poor = (ImageView) findViewById(R.id.smiley2);
        good = (ImageView) findViewById(R.id.smiley3);
        satisfied = (ImageView) findViewById(R.id.smiley4);
        verySatisfied = (ImageView) findViewById(R.id.smiley5);

        bad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating("1");
            }
        });
        poor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating("2");
            }
        });
        good.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating("3");
            }
        });
        satisfied.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating("4");
            }
        });
        verySatisfied.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating("5");
            }
        });
    }
}
