/*
 * Wraps TapjoyConnect in static state. init asks for a connection once, and the success notifier
 * sets isInitSuccess. Every other call does nothing until then. setUid stores the user id and
 * applies it at once if connected, or in the success notifier. showOfferWall sets shouldTransition
 * so the next pause/resume pair skips appPause and appResume.
 */
package com.elrenix.devsdk;

import android.app.Activity;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyOffersNotifier;

import java.util.Hashtable;

public class TapjoyController {
	private static boolean isInit = false;
	private static boolean isInitSuccess = false;
	private static boolean shouldTransition = false;
	private static String uid = "";
	
	public static void init(final Activity activity, String appId, String appSecret) {
		// isInit is set right after the request rather than on success, so a failed connect is not
		// retried by a later init.
		if(!isInit) {
			// Tapjoy init
			Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
			connectFlags.put("enable_logging", "true");
			connectFlags.put("disable_persistent_ids", "true");
			TapjoyConnect.requestTapjoyConnect(activity, appId, appSecret, connectFlags, new TapjoyConnectNotifier() {
				public void connectSuccess() {
					isInitSuccess = true;
					
					// An empty uid means none was set yet, so no user id is sent.
					if(uid.compareTo("") != 0)
						TapjoyConnect.getTapjoyConnectInstance().setUserID(uid);
				}
				
				public void connectFail() {
					Log.v("tapjoy", "FAIL");
				}
			});
			
			isInit = true;
		}
	}
	
	public static void setUid(String uid) {
		TapjoyController.uid = uid;
		if(isInitSuccess) {
			TapjoyConnect.getTapjoyConnectInstance().setUserID(uid);
		}
	}
	
	public static void showOfferWall() {
		if(isInitSuccess) {
			shouldTransition = true;	// Skip pause/resume handling while the offer wall is shown
			TapjoyConnect.getTapjoyConnectInstance().showOffers(new TapjoyOffersNotifier() {
				
				@Override
				public void getOffersResponseFailed(String error) {
				}
				
				@Override
				public void getOffersResponse() {
				}
			});
		}
	}
	
	public static void onPause(Activity activity) {
		if(isInitSuccess) {
			TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
			if(!shouldTransition)
				TapjoyConnect.getTapjoyConnectInstance().appPause();
		}
	}
	
	public static void onResume(Activity activity) {
		if(isInitSuccess) {
			TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
			// Clearing the flag here limits the skip to one pause/resume cycle.
			if(shouldTransition) {
				shouldTransition = false;
			} else {
				TapjoyConnect.getTapjoyConnectInstance().appResume();
			}
		}
	}
}
