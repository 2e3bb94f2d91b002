/* Stand-in for Tapjoy's TapjoyConnect (offer network): connects with an app id and secret key and opens Tapjoy's offer wall for the user. */
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class TapjoyConnect {
	private static TapjoyConnect instance;

	private final Context context;
	private String userId;
	private boolean displayAdAutoRefresh = false;
	private boolean paused = false;

	private TapjoyConnect(Context context) {
		this.context = context;
	}

	public static void requestTapjoyConnect(final Context context, final String appId, final String secretKey,
			Hashtable<String, Object> flags, final TapjoyConnectNotifier notifier) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Succeeds for any non-empty app id and secret key and ignores flags, whereas the
				// library checks the connection with Tapjoy's servers.
				if (appId != null && appId.length() > 0 && secretKey != null && secretKey.length() > 0) {
					instance = new TapjoyConnect(context);
					if (notifier != null) {
						notifier.connectSuccess();
					}
				} else if (notifier != null) {
					notifier.connectFail();
				}
			}
		});
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String userId) {
		this.userId = userId;
	}

	public void showOffers(TapjoyOffersNotifier notifier) {
		if (userId == null || userId.length() == 0) {
			if (notifier != null) {
				notifier.getOffersResponseFailed("no user id");
			}
			return;
		}
		context.startActivity(new Intent("com.tapjoy.SHOW_OFFERS").putExtra("user_id", userId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		if (notifier != null) {
			notifier.getOffersResponse();
		}
	}

	public void enableDisplayAdAutoRefresh(boolean enabled) {
		displayAdAutoRefresh = enabled;
	}

	public void appPause() {
		paused = true;
	}

	public void appResume() {
		paused = false;
	}
}
