/* Stand-in for Appodeal (ad network): an app key loads an ad, which can then be shown as a banner. */
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Appodeal {
	private static AppodealCallbacks callbacks;
	private static boolean loaded = false;

	public static void initialize(Activity activity, final String appKey, final AppodealCallbacks appodealCallbacks) {
		callbacks = appodealCallbacks;
		loaded = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Any non-empty key loads at once here, whereas the real SDK fetches an ad from
				// its servers.
				if (appKey != null && appKey.length() > 0) {
					loaded = true;
					if (appodealCallbacks != null) {
						appodealCallbacks.onAdLoaded(false);
					}
				} else if (appodealCallbacks != null) {
					appodealCallbacks.onAdFailedToLoad();
				}
			}
		});
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static boolean showBanner(Activity activity) {
		if (!loaded) {
			return false;
		}
		if (callbacks != null) {
			callbacks.onAdShown();
		}
		return true;
	}
}
