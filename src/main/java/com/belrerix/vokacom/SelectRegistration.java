/*
 * Registers the user's last stored location as their address. onCreate loads the saved digital
 * address, coordinates and accuracy from AppSharedPreferences through setLocationPoint. The
 * continue button then checks the ID field length, asks for confirmation and posts an encrypted
 * RegisterCustomer request through AsaaseApi. A progress dialog covers the request; success shows
 * a message and opens MainActivity, and failure shows an error. The stored values are read in
 * onCreate, so the request sends the location saved when the screen opened.
 */
package com.belrerix.vokacom;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import com.belrerix.vokacom.db.SQLiteHandler;
import com.belrerix.vokacom.util.AsaaseApi;
import com.belrerix.vokacom.util.AsaaseApiResponse;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SelectRegistration extends AppCompatActivity {
    EditText editTextIDdNum;

    /**
     * Filled from the last stored location by setLocationPoint in onCreate.
     */
    String digitalAddress="";
    String latitude="";
    String longitude="";
    String district="";
    String region="";
    String area="";
    String country="";
    String street="";
    String worldaddress="";
    String postcode="";
    int accuracy = 0;

    AsaaseApi apiReq;

    SQLiteHandler DBUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_registration);

        apiReq = new AsaaseApi(this);
        DBUtil = new SQLiteHandler(this);
        // Must run before any click, so the request fields hold stored values rather than their
        // empty defaults.
        setLocationPoint();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button RegisterBtn = findViewById(R.id.buttonContinueAddressRegistration);
        editTextIDdNum = findViewById(R.id.editText_id_number);

        // Kept because inside the anonymous dialog and callback classes below, this would refer to
        // those objects rather than the activity.
        final SelectRegistration registration = this;

        RegisterBtn.setOnClickListener(v -> {
            // Only the length is checked: "1234" is rejected with a message box and "12345" goes
            // on to the confirmation dialog, whatever the characters.
            if(editTextIDdNum.getText().toString().length()<5){
                Utils.ShowMsgBox(
                        registration,
                        getString(R.string.invalid_id_number),
                        getString(R.string.prompt_for_invalid_id_number)
                );
            }else {
                AlertDialog.Builder builder = new AlertDialog.Builder(registration);
                builder.setMessage(getString(R.string.prompt_before_address_register))
                        .setTitle(getString(R.string.register_address))
                        .setPositiveButton(getString(R.string.continue_str), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int id) {
                                // Created per confirmation and dismissed by either callback, so it
                                // stays on screen until the server answers or the request fails.
                                final ProgressDialog dialog = new ProgressDialog(registration);
                                dialog.setMessage(getString(R.string.prompt_waiting_address_register));
                                dialog.show();
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Action", "RegisterCustomer");
                                params.put("DigitalAddress", digitalAddress);
                                params.put("lat", latitude);
                                params.put("lon", longitude);
                                // accuracy+"" turns the int into text, so 12 is sent as "12".
                                params.put("Accuracy",accuracy+"");
                                apiReq.postEncrypted(params, new AsaaseApiResponse() {
                                    @Override
                                    public void onResponse(String response) {
                                        // The response text is not read; reaching onResponse alone
                                        // shows the completion message.
                                        dialog.dismiss();
                                        Utils.ShowMsgBox(
                                                registration,
                                                getString(R.string.address_register_completed),
                                                getString(R.string.address_register_completed_msg)
                                        );
                                        // Started right after the message box; this activity is
                                        // not finished, so it stays beneath MainActivity.
                                        startActivity(new Intent(registration, MainActivity.class));
                                    }

                                    @Override
                                    public void onError(boolean internetError, String error){
                                        // The same message appears whatever internetError or error
                                        // hold, and the user stays here and can try again.
                                        Utils.ShowMsgBox(
                                                registration,
                                                getString(R.string.address_register_fails),
                                                getString(R.string.address_register_fail_msg)
                                                );
                                        dialog.dismiss();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            // Empty handler: the dialog just closes and nothing is sent.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                builder.show();
            }

        });
    }

    protected void setLocationPoint(){
        // Fills only the four values the request sends, reading them from the last-location keys
        // in Const.
        this.latitude = AppSharedPreferences.get(this, "", Const.LastLocationLatitude);
        this.longitude = AppSharedPreferences.get(this, "", Const.LastLocationLongitude);
        this.digitalAddress = AppSharedPreferences.get(this, "", Const.LastLocationDigitalAddress);
        this.accuracy = AppSharedPreferences.get(this, 0, Const.LastLocationAccuracy);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)    {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // super handles any item other than home.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed()
    {
        // Default back behaviour: closes this screen and returns to the previous one.
        super.onBackPressed();
    }
}
