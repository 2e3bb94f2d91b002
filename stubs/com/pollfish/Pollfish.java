/* Stand-in for Pollfish (survey network): offers the survey the panel has for this device; showing it lets the user answer it. */
package com.pollfish;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Pollfish {
	/** Price in US cents of the survey the panel has for this device, set by the host; 0 = none. */
	public static int surveyPrice = 0;

	private static PollfishListener listener;
	/** Price of the received survey that is not yet completed; 0 = no survey. */
	private static int receivedPrice = 0;

	public static void init(Activity activity, final String apiKey, final PollfishListener pollfishListener) {
		listener = pollfishListener;
		receivedPrice = 0;
		final int price = surveyPrice;
		post(new Runnable() {
			@Override
			public void run() {
				if (apiKey == null || apiKey.length() == 0) {
					if (pollfishListener != null) {
						pollfishListener.onUserNotEligible();
					}
				} else if (price > 0) {
					receivedPrice = price;
					if (pollfishListener != null) {
						pollfishListener.onSurveyReceived(false, price);
					}
				} else if (pollfishListener != null) {
					pollfishListener.onSurveyNotAvailable();
				}
			}
		});
	}

	public static void show() {
		if (receivedPrice <= 0) {
			return;
		}
		final int price = receivedPrice;
		final PollfishListener l = listener;
		receivedPrice = 0;
		if (l == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				l.onOpened();
			}
		});
		post(new Runnable() {
			@Override
			public void run() {
				l.onSurveyCompleted(false, price);
			}
		});
		post(new Runnable() {
			@Override
			public void run() {
				l.onClosed();
			}
		});
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
