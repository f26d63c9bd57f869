/*
 * Shows a country-specific code image and controls entry to SelectRegistration. A registered user
 * proceeds only when preferences hold a generated digital address and the last location accuracy
 * is under 10. Otherwise a prompt asks the user to generate an address first, and unregistered
 * users get a registration reminder.
 */
package com.belrerix.vokacom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;

public class StartVerification extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_verification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView codeimg= (ImageView) findViewById(R.id.codeimg);

        String UserCntryCd = Utils.getUserCountryCode(this);

        // Country codes are compared in lower case, so "EQ" and "eq" both select codeeq. Any code
        // other than eq or lr falls back to codegr.
        if (UserCntryCd.toLowerCase().equals("eq")) {
            codeimg.setImageResource(R.drawable.codeeq);
        } else if (UserCntryCd.toLowerCase().equals("lr")) {
            codeimg.setImageResource(R.drawable.codelr);
        } else {
            codeimg.setImageResource(R.drawable.codegr);
        }

        Button startVerification = (Button) findViewById(R.id.buttonstartverification);
        startVerification.setOnClickListener((View v) -> {
            if (Utils.isUserRegistered(this)) {
                Boolean isGeneratedAddress = AppSharedPreferences.get(StartVerification.this, false, Const.IsGeneratedAddress);
                String lastGeneratedAddress = AppSharedPreferences.get(StartVerification.this, "", Const.LastLocationDigitalAddress);
                // Accuracy defaults to 100 when it was never stored, which fails the under-10
                // test. For example, 8 with a stored generated address passes, while exactly 10
                // does not, and an empty stored address fails at any accuracy.
                int lastLocationAccuracy = AppSharedPreferences.get(StartVerification.this, 100, Const.LastLocationAccuracy);
                if ((lastLocationAccuracy < 10) && isGeneratedAddress && !lastGeneratedAddress.isEmpty()) {
                    Intent intent = new Intent(StartVerification.this, SelectRegistration.class);
                    startActivity(intent);
                } else {
                    Utils.ShowMsgBox(
                            this,
                            getString(R.string.generate_address),
                            getString(R.string.prompt_generate_address_before_registration));
                }
            } else {
                Utils.remindUserToRegister(this);
            }
        });
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            // The home arrow acts as Back and consumes the event; other items go to the default
            // handling.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
