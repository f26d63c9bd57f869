/*
 * Starts mailbox verification. The user enters a box number and confirms a dialog, and the number
 * is then sent in an encrypted POST through AsaaseApi. On success, the box number and a
 * pending-verification flag are saved to preferences, and the user is told to collect the code
 * from the box. The up arrow returns through onBackPressed.
 */
package com.belrerix.vokacom;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belrerix.vokacom.util.AsaaseApi;
import com.belrerix.vokacom.util.AsaaseApiResponse;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class StartPostOfficeRegistration extends AppCompatActivity{

    EditText boxNumberTxt;
    /**
     * Created in onCreate, before any click can call sendlocation, which uses it for the encrypted
     * request.
     */
    AsaaseApi apiReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiReq = new AsaaseApi(this);
        setContentView(R.layout.activity_start_post_office_registration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle("Mailbox Notification");

        Button startVerification = (Button) findViewById(R.id.buttonstartverification);
        boxNumberTxt = (EditText)findViewById(R.id.editTextMailboxnumber);
        // The button only starts validation; no request is sent until Continue is pressed in the
        // confirmation dialog.
        startVerification.setOnClickListener((View v) -> {
            sendlocation();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.send_location_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow behaves as Back. The send item is consumed with no action, and other
        // items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else{
            switch (item.getItemId()) {
                case R.id.menu_nav_send:
                    break;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    private void sendlocation() {

        final String boxNumber = boxNumberTxt.getText().toString();
        // Accepts 4 to 10 characters of any kind, and spaces count toward the length: "1234" and
        // "P.O. 12345" pass, but "123" does not. The content itself is not checked.
        if(boxNumber.length() >= 4 && boxNumber.length() <= 10) {


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(
                    "A Four digit code will be sent to your Post Office Box. Kindly go to your Post Office Box for collection to complete the verification process."
            ).setTitle("Continue Mailbox Verification");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // A new progress dialog is created for each confirmation, so repeated presses
                    // each get their own.
                    final ProgressDialog pd = new ProgressDialog(StartPostOfficeRegistration.this);
                    pd.setMessage("Please wait... Sending Request.");
                    pd.show();

                    Map<String, String> params = new HashMap<>();
                    params.put("Action", "StartPOBoxVerification");
                    params.put("BoxNumber", boxNumber);
                    // Action names the request, and BoxNumber carries the entered text unchanged.
                    apiReq.postEncrypted(params, new AsaaseApiResponse() {
                        @Override
                        public void onResponse(String response) {

                            pd.dismiss();

                            //Remember the pending mailbox verification
                            AppSharedPreferences.put(StartPostOfficeRegistration.this, true, Const.HasRequestedMailBoxVerification);
                            // The number is stored with the flag, so code that reads
                            // Const.MailBoxVerificationBoxNumber finds the same text that was
                            // sent.
                            AppSharedPreferences.put(StartPostOfficeRegistration.this, boxNumber, Const.MailBoxVerificationBoxNumber);
                            Utils.ShowMsgBox(StartPostOfficeRegistration.this,
                                    "Mailbox Verification Request Started",
                                    "You can now go to your Mailbox to get your verification code. Enter the code to complete the verification process.");

                        }

                        @Override
                        public void onError(boolean error, String message) {
                            // On failure nothing is saved, so the pending flag keeps whatever
                            // value it had before.
                            Utils.ShowMsgBox(StartPostOfficeRegistration.this,
                                    "Error sending request",
                                    "Unable to send request now. Please try again later");

                            pd.dismiss();
                        }
                    });

                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });

            builder.show();
        } else {
            // Shown for out-of-range input, including an empty field.
            Utils.ShowMsgBox(this, "Invalid Box Number", "Please Enter a Valid Post Office Mail Box Number");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
