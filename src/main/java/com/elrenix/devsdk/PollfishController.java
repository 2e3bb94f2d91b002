package com.elrenix.devsdk;

import com.pollfish.Pollfish;
import com.pollfish.PollfishListener;

/**
 * Connects the Pollfish survey panel to the poll offer screen. Survey events go to the screen
 * that prepared the panel last, until that screen ends.
 */
public class PollfishController {
	private static OfferWallPollfishOfferActivity activity;
	private static boolean hasSurvey = false;
	
	public static void activityPrepare(OfferWallPollfishOfferActivity activity) {
		PollfishController.activity = activity;
		hasSurvey = false;
		Pollfish.init(activity, LSDevSDK.pollfishKey, new PollfishListener() {
			@Override
			public void onSurveyReceived(boolean playfulSurvey, int surveyPrice) {
				hasSurvey = true;
				if (PollfishController.activity != null) {
					PollfishController.activity.onPollfishSurveyReceived(playfulSurvey, surveyPrice);
				}
			}
			
			@Override
			public void onSurveyNotAvailable() {
				hasSurvey = false;
				if (PollfishController.activity != null) {
					PollfishController.activity.onPollfishSurveyNotAvailable();
				}
			}
			
			@Override
			public void onUserNotEligible() {
				hasSurvey = false;
				if (PollfishController.activity != null) {
					PollfishController.activity.onUserNotEligible();
				}
			}
			
			@Override
			public void onOpened() {
				if (PollfishController.activity != null) {
					PollfishController.activity.onPollfishOpened();
				}
			}
			
			@Override
			public void onClosed() {
				if (PollfishController.activity != null) {
					PollfishController.activity.onPollfishClosed();
				}
			}
			
			@Override
			public void onSurveyCompleted(boolean playfulSurvey, int surveyPrice) {
				// A completed survey can't be taken again.
				hasSurvey = false;
				if (PollfishController.activity != null) {
					PollfishController.activity.onPollfishSurveyCompleted(playfulSurvey, surveyPrice);
				}
			}
		});
	}
	
	public static void activityEnd(OfferWallPollfishOfferActivity activity) {
		if (PollfishController.activity == activity) {
			PollfishController.activity = null;
			hasSurvey = false;
		}
	}
	
	public static boolean hasSurvey() {
		return hasSurvey;
	}
	
	/**
	 * The survey price is in US cents. For example, 40 cents with prizeRatio 2.5 gives 100.
	 */
	public static int calPrize(int surveyPrice) {
		return (int)Math.floor(surveyPrice * LSDevSDK.prizeRatio);
	}
	
	public static void showPoll(OfferWallPollfishOfferActivity activity) {
		Pollfish.show();
	}
}
