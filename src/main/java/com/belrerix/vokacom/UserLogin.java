/*
 * Pre-fills the name fields from the FirstName and LastName extras when present. On tap it checks
 * that both trimmed names are non-empty, then posts an encrypted UserLogin request with the stored
 * telephone and the names. On a reply it saves the full name and the logged-in flag, then starts
 * MainActivity as the only activity in a new task. On an error nothing is stored and a message box
 * is shown.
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
 * Asks a verified user for first and last name (filled in when the server knew them), stores
 * them, sends them to the server for the user's MSISDN, logs the user in and opens MainActivity.
 */
public class UserLogin extends AppCompatActivity {
    EditText editTextFirstName, editTextLastName;
    AsaaseApi apiReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        apiReq = new AsaaseApi(this);
        editTextFirstName = findViewById(R.id.editText_first_name);
        editTextLastName = findViewById(R.id.editText_last_name);
        Bundle extras = getIntent().getExtras();
        // Extras are null when the activity is started without any, and getString's second
        // argument covers a missing key.
        if (extras != null) {
            editTextFirstName.setText(extras.getString("FirstName", ""));
            editTextLastName.setText(extras.getString("LastName", ""));
        }

        Button btnLogin = findViewById(R.id.button_user_login);
        btnLogin.setOnClickListener(v -> {
            // Trimmed, so a name made only of spaces counts as empty and is refused.
            final String firstName = editTextFirstName.getText().toString().trim();
            final String lastName = editTextLastName.getText().toString().trim();
            if (firstName.isEmpty() || lastName.isEmpty()) {
                Utils.ShowMsgBox(this, "Invalid name", "Enter your first and last name");
                return;
            }
            final ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage("Please wait... Saving your name.");
            pd.show();
            Map<String, String> params = new HashMap<>();
            params.put("Action", "UserLogin");
            params.put("MSISDN", Utils.getUserTelephone(this));
            params.put("FirstName", firstName);
            params.put("LastName", lastName);
            apiReq.postEncrypted(params, new AsaaseApiResponse() {
                @Override
                public void onResponse(String response) {
                    pd.dismiss();
                    // Stored as first name, a space, then last name: "First" and "Last" become
                    // "First Last".
                    AppSharedPreferences.put(UserLogin.this, firstName + " " + lastName, Const.UserName);
                    AppSharedPreferences.put(UserLogin.this, true, Const.UserLogin);
                    Intent intent = new Intent(UserLogin.this, MainActivity.class);
                    // CLEAR_TASK with NEW_TASK empties the back stack, so Back from MainActivity
                    // does not return to the login screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onError(boolean internetError, String message) {
                    pd.dismiss();
                    Utils.ShowMsgBox(UserLogin.this, getString(R.string.error_sending_request), getString(R.string.request_not_completed_prompt));
                }
            });
        });
    }
}
