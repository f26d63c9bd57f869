/*
 * Sends the user's last stored location to a chosen service as an emergency call. onCreate reads
 * the service name and type from the launching intent and loads the saved address, coordinates,
 * accuracy and generated flag from AppSharedPreferences. It then shows a summary of what will be
 * sent. Both the send button and the send menu item lead to sendlocation, which asks for
 * confirmation and posts an encrypted SendEmergency request through AsaaseApi. The outcome is
 * reported in a message box, and each confirmed send is logged.
 */
package com.belrerix.vokacom;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrerix.vokacom.util.AsaaseApi;
import com.belrerix.vokacom.util.AsaaseApiResponse;
import com.belrerix.vokacom.util.AsaaseLog;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SendLocationActivity extends AppCompatActivity {

    String serviceName;
    String serviceType;
    EditText additional_info;
    EditText sendLocationMsg;
    String msg = "";
    String digitalAddress = "";
    String latitude = "";
    String longitude = "";
    String colorString;
    TextView send_location_info_text;

    AsaaseApi apiReq;
    int accuracy = 0;

    boolean isGenerated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiReq = new AsaaseApi(this);
        setContentView(R.layout.send_location_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        // Expected in the intent as "service_name"; it titles the bar, appears in the summary and
        // the confirmation, and is sent as the call type. getStringExtra gives null when the extra
        // is absent.
        serviceName = intent.getStringExtra("service_name");
        serviceType = intent.getStringExtra("service_type");
        setLocationPoint();
        getSupportActionBar().setTitle(serviceName);

        // Reads the stored address again rather than using digitalAddress, through the same key
        // that setLocationPoint uses.
        String formattedAddress = Utils.formatAddress(AppSharedPreferences.get(this, "", Const.LastLocationDigitalAddress));

        // Built from string resources, so any markup in them is rendered by Html.fromHtml below.
        String info = getString(R.string.send_location_details_of) + " "+ formattedAddress + " " + getString(R.string.to) +" " + serviceName;
        send_location_info_text = findViewById(R.id.send_location_info_text);
        sendLocationMsg = findViewById(R.id.location_information);
        send_location_info_text.setText(Html.fromHtml(info));
        // Uses the same view id as sendLocationMsg, so both fields point at one EditText; the
        // message is read through sendLocationMsg.
        additional_info = findViewById(R.id.location_information);
        Button send_location_btn = findViewById(R.id.send_location);

        final SendLocationActivity self = this;

        // Takes the same path as the send menu item in onOptionsItemSelected.
        send_location_btn.setOnClickListener(v -> {
            self.sendlocation();
        });

    }

    protected void setLocationPoint(){
        this.latitude = AppSharedPreferences.get(this, "", Const.LastLocationLatitude);
        this.longitude = AppSharedPreferences.get(this, "", Const.LastLocationLongitude);
        this.digitalAddress = AppSharedPreferences.get(this, "", Const.LastLocationDigitalAddress);
        this.accuracy = AppSharedPreferences.get(this, 0, Const.LastLocationAccuracy);
        this.isGenerated = AppSharedPreferences.get(this, false, Const.IsGeneratedAddress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.send_location_menu, menu);
        // Returning true lets the inflated menu, with its send item, show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)    {
        switch (item.getItemId()) {
            // Returning true marks the item as handled, so super is not consulted.
            case R.id.menu_nav_send:
                sendlocation();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void sendlocation(){
        // Read once when the dialog opens, so text typed after that point is not in the request.
        msg = sendLocationMsg.getText().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.prompt_send_location_to_emergency))
                .setTitle(getString(R.string.send_to) + " " + serviceName)
                .setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissed in either callback, so it covers the screen until the request
                        // finishes.
                        final ProgressDialog pd = new ProgressDialog(SendLocationActivity.this);
                        pd.setMessage(getString(R.string.sending_to_emergency_prompt));
                        pd.show();

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Action", "SendEmergency");
                        params.put("DigitalAddress", digitalAddress);
                        params.put("Msg", msg);
                        // The call type is the service's display name, not serviceType.
                        params.put("CallType", serviceName);
                        params.put("lat", latitude);
                        params.put("lon", longitude);
                        params.put("Accuracy",accuracy+"");

                        apiReq.postEncrypted(params, new AsaaseApiResponse() {
                            @Override
                            public void onResponse(String response) {
                                // The response text is not read; reaching onResponse alone reports
                                // success and names the service.
                                pd.dismiss();
                                Utils.ShowMsgBox(
                                        SendLocationActivity.this,
                                        getString(R.string.sent_completed),
                                        getString(R.string.location_sent_to_emergency) + " " + serviceName
                                );
                            }

                            @Override
                            public void onError(boolean internetError, String error){
                                Utils.ShowMsgBox(
                                        SendLocationActivity.this,
                                        getString(R.string.location_not_sent),
                                        getString(R.string.error_sending_location)

                                );
                                // Dismissed after the failure box is shown; the same message
                                // appears whatever internetError or error hold.
                                pd.dismiss();
                            }
                        });

                        // Logged as soon as postEncrypted returns, regardless of which callback
                        // later runs.
                        AsaaseLog.write(getApplicationContext(),Const.EmergencyServiceBtnSend);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Empty handler: the dialog closes and nothing is sent or logged.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.show();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
