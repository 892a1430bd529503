package com.km.animeapp;

import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.security.ProviderInstaller;

import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Any exception from ProviderInstaller.installIfNeeded is swallowed, so startup continues on those old API levels.
 */
public class ApplicationController extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Only run on API level 19 and below
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (Exception ignored) {
            }
        }

        // The completion callback ignores the initialization status, so nothing waits for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }
}
