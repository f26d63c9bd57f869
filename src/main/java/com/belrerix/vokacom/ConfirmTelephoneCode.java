/*
 * Verifies a phone number with a code sent by SMS, for the number saved earlier under
 * Const.UserTelephone in AppSharedPreferences. onCreate reads that number once and both button
 * listeners use it, along with the shared AsaaseApi instance. The verify button checks the code's
 * length, posts a "VerifyCode" request and, on a reply without "invalid", opens UserLogin, passing
 * the names from the reply's last "Table" row, then closes this screen. The resend button posts a
 * "SendSMS" request and reports either the server's "Validation" result or a resent notice.
 */
package com.belrerix.vokacom;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrerix.vokacom.util.AsaaseApi;
import com.belrerix.vokacom.util.AsaaseApiResponse;
import com.belrerix.vokacom.util.AsaaseLog;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmTelephoneCode extends AppCompatActivity {

    EditText editTextSMS;
    AsaaseApi apiReq;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_telephone_code);

        apiReq = new AsaaseApi(this);
        editTextSMS = (EditText) findViewById(R.id.editText_confirm_code);

        // Read once here; if no number was ever saved the default "" is used, and that empty
        // string is both shown in the prompt and sent in both requests.
        final String telephone = AppSharedPreferences.get(this, "", Const.UserTelephone);
        Button btnVerify = (Button) findViewById(R.id.button_verify_code);
        TextView textviewVerifyCode = (TextView) findViewById(R.id.textview_confirm_code_msg);
        // Puts the telephone into the placeholder of the confirmation_sms_info resource string.
        textviewVerifyCode.setText(String.format(getString(R.string.confirmation_sms_info), telephone));

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String code = editTextSMS.getText().toString();

                // Only the character count is checked here: "123" or "12345" is rejected without a
                // request, while any four characters pass.
                if (code.length() != 4) { //verification code is 4 digits
                    Utils.ShowMsgBox(
                            ConfirmTelephoneCode.this, //context
                            getString(R.string.invalid_verification_code_title), //title
                            getString(R.string.prompt_code_verification_fail)
                    );
                    return;
                }

                // The dialog is dismissed in both callbacks, so it stays up until the server
                // answers or the request fails.
                final ProgressDialog pd = new ProgressDialog(ConfirmTelephoneCode.this);
                pd.setMessage(getString(R.string.pleasee_wait_creating_count));
                pd.show();

                Map<String, String> params = new HashMap<>();
                params.put("Action", "VerifyCode");
                // The entered code goes under the "GPSName" key and the number under "MSISDN".
                params.put("GPSName", code);
                params.put("MSISDN", telephone);

                apiReq.postEncrypted(params, new AsaaseApiResponse() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("userregdetails", response);
                        pd.dismiss();

                        // The match ignores case and looks anywhere in the body, so "Invalid code"
                        // or "INVALID" both count as a rejected code.
                        if(response.toLowerCase().contains("invalid")) {
                            Utils.ShowMsgBox(
                                    //context
                                    ConfirmTelephoneCode.this,
                                    //title
                                    getString(R.string.invalid_code_title_prompt),
                                    //message
                                    getString(R.string.invalid_code_msg_prompt)
                            );
                        } else {
                            // The intent is built before parsing so that UserLogin still opens,
                            // just without name extras, if the JSON cannot be read.
                            Intent intent2 = new Intent(ConfirmTelephoneCode.this, UserLogin.class);
                            JSONObject jsonObj = null;
                            try {
                                jsonObj = new JSONObject(response);
                                // Uses the last row: with 3 rows lastIndex is 2; with an empty
                                // "Table" lastIndex is -1, the lookup throws JSONException, and
                                // the catch lets navigation go ahead without names.
                                int tableLength = jsonObj.getJSONArray("Table").length();
                                int lastIndex = tableLength - 1;

                                JSONObject dataObj = jsonObj.getJSONArray("Table").getJSONObject(lastIndex);

                                // Names are attached only when both keys exist, so UserLogin gets
                                // either both extras or neither.
                                if (dataObj.has("FirstName") && dataObj.has("LastName")) {

                                    String fname = dataObj.getString("FirstName");
                                    String lname = dataObj.getString("LastName");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("FirstName", fname);
                                    bundle.putString("LastName", lname);

                                    intent2.putExtras(bundle);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startActivity(intent2);
                            // Finishing removes this screen from the back stack, so Back from
                            // UserLogin does not return to code entry.
                            finish();
                        }
                    }

                    @Override
                    public void onError(boolean foundResponse, String msg) {
                        // Network and server errors show the same message as a wrongly sized code;
                        // foundResponse and msg are not used.
                        Utils.ShowMsgBox(ConfirmTelephoneCode.this, getString(R.string.invalid_verification_code_title), getString(R.string.prompt_code_verification_fail));
                        pd.dismiss();
                    }
                });

                // Runs on every click that passes the length check, whatever the request's
                // outcome.
                AsaaseLog.write(getApplicationContext(), Const.BtnVerifyCode);
            }
        });


        Button btnSendCodeAgain = (Button) findViewById(R.id.button_send_code_again);
        btnSendCodeAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ProgressDialog pd = new ProgressDialog(ConfirmTelephoneCode.this);
                pd.setMessage(getString(R.string.sending_verify_sms_code));
                pd.show();

                Map<String, String> params = new HashMap<>();
                params.put("Action", "SendSMS");
                // Unlike VerifyCode, this request sends the telephone under "GPSName" and has no
                // "MSISDN" entry.
                params.put("GPSName", telephone);

                apiReq.postEncrypted(params, new AsaaseApiResponse() {
                    @Override
                    public void onResponse(String response) {
                        pd.dismiss();

                        // A case-sensitive substring test. A reply containing "Validation" is read
                        // as a JSON object whose "Validation" array holds the server's note in
                        // element 0.
                        if(response.contains("Validation")) {
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                JSONArray arr = responseObj.getJSONArray("Validation");
                                JSONObject dataObj = arr.getJSONObject(0);

                                // If the first element lacks "Results", or the JSON is malformed,
                                // nothing is shown beyond the dismissed dialog.
                                if(dataObj.has("Results")) {
                                    String results = dataObj.getString("Results");
                                    String messageAlert = String.format(getString(R.string.prompt_sms_requested_before), results);
                                    Utils.ShowMsgBox(ConfirmTelephoneCode.this, "", messageAlert);
                                }
                            } catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            // Any reply without "Validation" is treated as a successful resend.
                            Toast msg = Toast.makeText (
                                ConfirmTelephoneCode.this,
                                getString(R.string.sms_verification_resent),
                                Toast.LENGTH_LONG
                            );
                            msg.show();
                        }

                    }

                    @Override
                    public void onError(boolean foundResponse, String msg) {
                        // Failure only informs the user; nothing is retried.
                        Utils.ShowMsgBox(ConfirmTelephoneCode.this, getString(R.string.error_sending_request), getString(R.string.request_not_completed_prompt));
                        pd.dismiss();
                    }
                });

                AsaaseLog.write(getApplicationContext(), Const.BtnSendCodeAgain);
            }
        });
    }

}
