/*
 * Only displays the activity_fameko_personel layout, with no other behaviour.
 */
package com.belrerix.vokacom;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FamekoPersonelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fameko_personel);
    }
}
