/*
 * Counts launches, loads an ad and then moves on to MainActivity. The first launch loads without a
 * listener and leaves at once. Later launches wait for AdManager's onAdComplete or a 5-second
 * fallback, whichever comes first, and the navigated flag stops either path from calling goToMain
 * a second time.
 */
package com.km.animeapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import billing.BillingManager;

import ads.AdManager;

public class SplashScreen extends AppCompatActivity implements AdManager.AdListener {

    public int launchNumber;

    public boolean navigated = false;


    public static boolean isNavigated(SplashScreen screen) {
        return screen.navigated;
    }

    public void goToMain() {
        Intent i = new Intent(SplashScreen.this, MainActivity.class);
        i.putExtra("launchNumber", launchNumber);

        navigated = true;
        startActivity(i);
        SplashScreen.this.finish();
    }


    /**
     * Keeps the count in SharedPreferences named after app_name, and commit writes synchronously
     * before returning. The first launch returns 1.
     */
    public final int recordLaunch() {
        SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        int count = sharedPrefs.getInt("launchNumber", 0);
        ++count;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("launchNumber", count);
        editor.commit();
        return count;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);


        //tracks user launches
        launchNumber = recordLaunch();

        // Only a count of 1 takes this branch.
        if (launchNumber < 2) {
            AdManager.loadAd(this.getApplication(), BillingManager.isPurchased(this), null);

            goToMain();

        } else {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!navigated) {
                        goToMain();
                    }
                }
            }, 5000);

            // Example: launch 2 sets 45000, and launch 3 or later sets 30000.
            if (launchNumber >= 3) {
                AdManager.timeoutMillis = 30000;

            } else {
                AdManager.timeoutMillis = 45000;
            }

            AdManager.loadAd(this.getApplication(), BillingManager.isPurchased(this), this);

        }
    }

    @Override
    public void onAdComplete() {
        if (!navigated) {
            goToMain();
        }
    }
}
