/* Stand-in for Appodeal's AppodealCallbacks (ad network): the ad's events. */
package com.appodeal.ads;

public interface AppodealCallbacks {
	void onAdFailedToLoad();

	void onAdShown();

	void onAdClicked();

	void onAdClosed();

	void onAdLoaded(boolean isPrecache);
}
