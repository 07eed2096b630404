package com.app.quinton.callforhelp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher. Opens the registration form until registration is complete, then the map.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean regComplete = getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("regComplete", false);
        startActivity(new Intent(SplashScreen.this, regComplete ? MapsActivity.class : Registration.class));
        finish();
    }
}
