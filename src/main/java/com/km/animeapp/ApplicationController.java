package com.km.animeapp;

import android.os.Build;

import androidx.multidex.MultiDexApplication;

import b7.a_2;

import com.google.android.gms.ads.MobileAds;

import y4.b_2;
import y4.c_2;

/**
 * Any exception from a_2.a is swallowed, so startup continues on those old API levels.
 */
public class ApplicationController extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Only run on API level 19 and below
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                a_2.a(this);
            } catch (Exception ignored) {
            }
        }

        // The completion callback ignores the initialization status, so nothing waits for it.
        MobileAds.a(this, new c_2() {
            @Override
            public void a(b_2 initializationStatus) {
            }
        });
    }
}
