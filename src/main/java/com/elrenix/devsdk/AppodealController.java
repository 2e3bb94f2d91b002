/*
 * Initialises the Appodeal SDK once and shows its ad when one is loaded; its event callbacks only
 * log. adStart and adEnd store the delay range that AdController reads before calling showAd.
 */
package com.elrenix.devsdk;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AppodealCallbacks;

public class AppodealController {
    private static boolean isInit = false;
    static int adStart = 0;
    static int adEnd = 0;

    /**
     * Later calls are ignored, including ones with a different ID.
     */
    public static void init(Activity activity, final String adID) {
        if (!isInit) {
            isInit = true;
            Appodeal.initialize(activity,adID,new AppodealCallbacks() {
                public void onAdFailedToLoad() {
                    Log.v("appodeal onAdFailedToLoad");
                }
                public void onAdShown() {
                    Log.v("appodeal onAdShown");
                }
                public void onAdClicked() {
                    Log.v("appodeal onAdClicked");
                }
                public void onAdClosed() {
                    Log.v("appodeal onAdClosed");
                }
                public void onAdLoaded(boolean arg0) {
                    Log.v("appodeal onAdLoaded");
                }
            });
        }
    }

    public static void setAdTime(final Context context, int AdStart, int AdEnd) {
        adStart = AdStart;
        adEnd = AdEnd;
    }
    /**
     * Returns false before init or when nothing is loaded; otherwise it returns whatever
     * Appodeal.showBanner reports.
     */
    public static boolean showAd(final Activity activity) {
        Log.v("Appodeal showAd");
        boolean result = false;
        if (isInit) {
            if (Appodeal.isLoaded()) {
                Log.v("Appodeal really show");
                result = Appodeal.showBanner(activity);
            }
        }
        return result;
    }
}
