/*
 * Shows the splash layout and, after a delay, starts MainActivity and finishes itself. A Handler
 * tied to the creating thread's looper posts the delayed task, and onDestroy clears that Handler's
 * queue so the task cannot fire after the activity is gone.
 */
package com.zalveno.flite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class Splash extends Activity {

    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        initiateShutdownDelay(5);
    }

    public void initiateShutdownDelay(Integer sec){
        // Handler delays are in milliseconds, so 5 seconds becomes 5000.
        int seconds = sec * 1000;
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                dismissSplash();
            }
        }, seconds);
    }

    @Override
    protected void onDestroy() {
        // Left by Back or recreated on rotation: this splash opens nothing.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void dismissSplash(){
        startActivity(new Intent(Splash.this, MainActivity.class));
        // finish removes the splash from the back stack, so Back from MainActivity does not return
        // to it.
        finish();
    }
}
