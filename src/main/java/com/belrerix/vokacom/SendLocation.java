/*
 * Shows the send-location layout only; it keeps no state and handles no input.
 */
package com.belrerix.vokacom;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SendLocation extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_location);
    }
}
