/*
 * Reads the saved box number, shows it in the prompt, and on tap sends it with the typed code as
 * an encrypted VerifyPOBoxCode request. The progress dialog is shown before the request and
 * dismissed in both callbacks. A reply containing "invalid" in any letter case counts as a
 * refusal. Every other reply clears the pending-verification flag.
 */
package com.belrerix.vokacom;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrerix.vokacom.util.AsaaseApi;
import com.belrerix.vokacom.util.AsaaseApiResponse;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Completes mailbox verification: the four-digit code collected from the box that
 * StartPostOfficeRegistration named is checked by the server; a right code clears the pending
 * request, a wrong one is refused.
 */
public class MailBoxVerificationPin extends AppCompatActivity {
    EditText editTextPin;
    AsaaseApi apiReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mailbox_verification_pin);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        apiReq = new AsaaseApi(this);
        // Defaults to an empty string when nothing is stored, so the prompt and the request then
        // carry an empty box number. It is final because the listener and callbacks capture it.
        final String boxNumber = AppSharedPreferences.get(this, "", Const.MailBoxVerificationBoxNumber);
        TextView message = findViewById(R.id.textview_mailbox_pin_msg);
        message.setText("Enter the four digit code from Post Office Box " + boxNumber);
        editTextPin = findViewById(R.id.editText_mailbox_pin);

        Button btnVerify = findViewById(R.id.button_verify_mailbox_pin);
        btnVerify.setOnClickListener(v -> {
            String code = editTextPin.getText().toString();
            // Only the length is checked here: "12a4" has four characters and is sent, leaving the
            // server to judge it.
            if (code.length() != 4) {
                Utils.ShowMsgBox(this, getString(R.string.invalid_verification_code_title), "Enter the four digit code from your mailbox.");
                return;
            }
            final ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage("Please wait... Verifying code.");
            pd.show();
            Map<String, String> params = new HashMap<>();
            params.put("Action", "VerifyPOBoxCode");
            params.put("BoxNumber", boxNumber);
            params.put("Code", code);
            apiReq.postEncrypted(params, new AsaaseApiResponse() {
                @Override
                public void onResponse(String response) {
                    pd.dismiss();
                    // This is a substring match, so "Invalid code" or "INVALID" is refused, while
                    // any other text, even an empty reply, is taken as success.
                    if (response.toLowerCase().contains("invalid")) {
                        Utils.ShowMsgBox(MailBoxVerificationPin.this, getString(R.string.invalid_code_title_prompt), getString(R.string.invalid_code_msg_prompt));
                    } else {
                        // Storing false means the app no longer treats a mailbox verification as
                        // pending.
                        AppSharedPreferences.put(MailBoxVerificationPin.this, false, Const.HasRequestedMailBoxVerification);
                        Utils.ShowMsgBox(MailBoxVerificationPin.this, "Mailbox Verified", "Your Post Office Box " + boxNumber + " is verified.");
                    }
                }

                @Override
                public void onError(boolean internetError, String message) {
                    // Network failures and server errors get the same message; the internetError
                    // flag and the message text are not shown to the user.
                    pd.dismiss();
                    Utils.ShowMsgBox(MailBoxVerificationPin.this, getString(R.string.error_sending_request), getString(R.string.request_not_completed_prompt));
                }
            });
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
