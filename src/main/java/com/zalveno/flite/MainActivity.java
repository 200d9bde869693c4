/*
 * Hosts the app's fragment container. On creation it sets the layout, makes the window pan instead
 * of resize when the keyboard opens, and puts the profile fragment into frame_layout. When
 * initializeParse is called with an app ID and client key, it configures the Parse SDK against the
 * server stored under "server" in the "pref" preferences, then saves this device's installation
 * record in the background.
 */
package com.zalveno.flite;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.parse.Parse;
import com.parse.ParseInstallation;

public class MainActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        goToProfile();
    }

    public void goToProfile(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace removes any fragment already in frame_layout, and the tag lets the profile
        // fragment be found again with findFragmentByTag.
        transaction.replace(R.id.frame_layout, profileFragment.newInstance(), "PROFILE_FRAGMENT");
        transaction.commit();
    }

    public void initializeParse(String appID, String clientKey){
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(appID)
                .clientKey(clientKey)
                // The server address is a setting beside the keys, with the hosted server as default.
                .server(getSharedPreferences("pref", MODE_PRIVATE).getString("server", "https://parseapi.back4app.com"))
                .build());

        // This runs after Parse.initialize because the current installation comes from the
        // configured SDK.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
        installation.saveInBackground();
    }
}
