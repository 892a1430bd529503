// Stand-in for Google Mobile Ads (play-services-ads, not served): MobileAds.initialize only records
// that the SDK was started and reports a ready status; no network, no adapters.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private static InitializationStatus status;

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (status == null) {
            status = new InitializationStatus() {
            };
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
        }
    }

    /** Null until initialize has been called, as in the real SDK. */
    public static InitializationStatus getInitializationStatus() {
        return status;
    }
}
