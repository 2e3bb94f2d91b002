/*
 * Wraps a single Admob interstitial in static state. init creates it once, and setAdID replaces it
 * with a new one for another ID. The listener reloads after each close and retries failed loads
 * with a delay that doubles up to 60 seconds and resets after a successful load. adStart and adEnd
 * only store the delay range that AdController reads.
 */
package com.elrenix.devsdk;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobController {
    private static InterstitialAd interstitial;
    private static boolean isInit = false;
    static int adStart = 0;
    static int adEnd = 0;
    /**
     * Retry delay in seconds, shared by every interstitial created here.
     */
    static int retryTime = 1;

    public static void init(final Context context, final String adID) {
        if (!isInit) {
            isInit = true;
            createNewAdmob(context, adID);
        }
    }

    /**
     * Acts only after init has set isInit, and replaces the static interstitial, so later showAd
     * calls use the new one.
     */
    private static void createNewAdmob(final Context context, final String adID) {
        if (isInit) {
            Log.v("Create ADMOB: " + adID);
            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId(adID);
            loadAd(context);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.v("Admob onAdLoaded");
                    retryTime =1;
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.v("Admob onAdFailedToLoad, " + errorCode);
                    Log.v("Retry in reload ad in " + retryTime + " second");
                    // The delayed reload calls loadAd, which uses the current static interstitial,
                    // so it targets the replacement if setAdID ran meanwhile.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            loadAd(context);
                        }
                    }, retryTime * 1000);
                    retryTime = Math.min(retryTime * 2, 60);
                }
                @Override
                public void onAdOpened() {
                    Log.v("Admob onAdOpened");
                }
                @Override
                public void onAdClosed() {
                    Log.v("Admob onAdClosed");
                    // Reloads right after a close so an ad is ready for the next showAd.
                    loadAd(context);
                }
                @Override
                public void onAdLeftApplication() {
                    Log.v("Admob onAdLeftApplication");
                }
            });
        }
    }

    public static void setAdID(final Context context, final String adID) {
        if (isInit) {
            createNewAdmob(context, adID);
        }
    }

    public static void setAdTime(final Context context, int AdStart, int AdEnd) {
        adStart = AdStart;
        adEnd = AdEnd;
    }

    public static void loadAd(final Context context) {
        if (isInit) {
            final AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }
    }
    /**
     * Returns true only when an interstitial is loaded and show was called; it returns false
     * before init or while an ad is still loading.
     */
    public static boolean showAd(final Context context) {
        Log.v("Admob showAd");
        boolean result = false;
        if (isInit && interstitial.isLoaded()) {
            Log.v("Admob interstitial show");
            interstitial.show();
            result = true;
        }
        return result;
    }
}
