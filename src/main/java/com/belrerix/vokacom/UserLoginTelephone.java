/*
 * Offers two ways forward. Send strips spaces from the number, stores it, and posts an encrypted
 * SendSMS request carrying it. Any reply opens ConfirmTelephoneCode, while an error only shows a
 * message. Skip stores the anonymous number and the logged-in flag, opens MainActivity and
 * finishes this screen.
 */
package com.belrerix.vokacom;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;

import com.belrerix.vokacom.util.AsaaseApi;
import com.belrerix.vokacom.util.AsaaseApiResponse;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the user's telephone number, asks the server to send the SMS code to it, then opens
 * ConfirmTelephoneCode. Skipping stores the anonymous number and goes straight to MainActivity.
 */
public class UserLoginTelephone extends AppCompatActivity {
    EditText editTextTelephone;
    AsaaseApi apiReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login_telephone);
        apiReq = new AsaaseApi(this);
        editTextTelephone = findViewById(R.id.editText_telephone);

        Button btnSend = findViewById(R.id.button_send_telephone);
        btnSend.setOnClickListener(v -> {
            // Only spaces are removed: "055 000 1111" becomes "0550001111", while dashes or a plus
            // sign stay.
            final String telephone = editTextTelephone.getText().toString().replace(" ", "");
            if (telephone.isEmpty()) {
                Utils.ShowMsgBox(this, "Invalid telephone number", "Enter your telephone number");
                return;
            }
            // Stored before the request, so the number stays saved even if sending fails.
            AppSharedPreferences.put(this, telephone, Const.UserTelephone);

            final ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.sending_verify_sms_code));
            pd.show();
            Map<String, String> params = new HashMap<>();
            params.put("Action", "SendSMS");
            // The server receives the number under the key GPSName, not under MSISDN as in
            // UserLogin.
            params.put("GPSName", telephone);
            apiReq.postEncrypted(params, new AsaaseApiResponse() {
                @Override
                public void onResponse(String response) {
                    pd.dismiss();
                    // This activity is not finished, so Back from ConfirmTelephoneCode returns
                    // here to correct the number.
                    startActivity(new Intent(UserLoginTelephone.this, ConfirmTelephoneCode.class));
                }

                @Override
                public void onError(boolean internetError, String message) {
                    pd.dismiss();
                    Utils.ShowMsgBox(UserLoginTelephone.this, getString(R.string.error_sending_request), getString(R.string.request_not_completed_prompt));
                }
            });
        });

        Button btnSkip = findViewById(R.id.button_skip_login);
        btnSkip.setOnClickListener(v -> {
            AppSharedPreferences.put(this, Const.AnonymousTelephone, Const.UserTelephone);
            AppSharedPreferences.put(this, true, Const.UserLogin);
            startActivity(new Intent(this, MainActivity.class));
            // finish() removes this screen, so Back from MainActivity does not come back to it.
            finish();
        });
    }
}
