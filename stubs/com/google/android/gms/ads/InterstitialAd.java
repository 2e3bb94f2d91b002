/* Stand-in for Google Play services' InterstitialAd (ad service): loads for a valid AdMob ad unit id; showing opens the ad and the user then closes it. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	/** Error code for a request the ad service rejects. */
	private static final int ERROR_CODE_INVALID_REQUEST = 1;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener listener;
	private boolean loaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		final String id = adUnitId;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AdListener l = listener;
				if (id != null && id.matches("ca-app-pub-\\d+/\\d+")) {
					loaded = true;
					if (l != null) {
						l.onAdLoaded();
					}
				} else {
					if (l != null) {
						l.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
					}
				}
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		if (listener != null) {
			listener.onAdOpened();
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdClosed();
				}
			}
		});
	}
}
