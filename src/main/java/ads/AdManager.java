package ads;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Loads one interstitial ad for the app and shows it on request. A purchased user gets no ad.
 * The listener of a load hears onAdComplete exactly once: when the ad was shown and closed, when
 * loading or showing failed, or when no ad arrived within timeoutMillis.
 */
public class AdManager {

    public interface AdListener {
        void onAdComplete();
    }

    private static final String AD_UNIT_ID = "interstitial_launch";

    /** How long a load may take before the wait ends without an ad. */
    public static int timeoutMillis = 30000;

    private static InterstitialAd loadedAd;
    /** The application the waiting ad was loaded for. */
    private static Application loadedFor;
    private static Load current;

    /** One load: its listener, and whether it has completed. */
    private static final class Load implements Runnable {
        final AdListener listener;
        final Handler handler = new Handler(Looper.getMainLooper());
        boolean done;

        Load(AdListener listener) {
            this.listener = listener;
        }

        /** The timeout. */
        @Override
        public void run() {
            complete();
        }

        void complete() {
            handler.removeCallbacks(this);
            if (done) return;
            done = true;
            if (listener != null) listener.onAdComplete();
        }
    }

    public static void loadAd(Application app, boolean purchased, AdListener listener) {
        final Load load = new Load(listener);
        current = load;
        loadedAd = null;
        if (purchased) {
            load.handler.post(load::complete);
            return;
        }
        load.handler.postDelayed(load, timeoutMillis);
        InterstitialAd.load(app, AD_UNIT_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // A late ad after the timeout, or one of a superseded load, is dropped.
                if (load.done || current != load) return;
                load.handler.removeCallbacks(load);
                loadedAd = interstitialAd;
                loadedFor = app;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                load.complete();
            }
        });
    }

    /** True only while a loaded ad waits to be shown. */
    public static boolean shouldShowAd(Application app) {
        return loadedAd != null && loadedFor == app;
    }

    public static void showAd(Activity activity) {
        final InterstitialAd ad = loadedAd;
        final Load load = current;
        if (!shouldShowAd(activity.getApplication())) return;
        loadedAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                load.complete();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                load.complete();
            }
        });
        ad.show(activity);
    }
}
