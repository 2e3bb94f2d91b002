/*
 * The SDK keeps all of its state in static fields, so each process has a single SDK. init records
 * the activity, its context, device id and version code, then starts the controllers that need no
 * server data. Next it sends the sdk_config_get request and the stored referrer. When the config
 * answers, the config fields are filled in and the Tapjoy, analytics and ad controllers start.
 * Most other methods forward to one controller. Several check isInit and do nothing or return null
 * before init. The lifecycle hooks are split between those for the game activity alone and those
 * for every activity.
 */
package com.elrenix.devsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.wuman.androidimageloader.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry points and shared state. init starts every controller and fetches the SDK
 * config from the server; until the config arrives the config values keep their defaults.
 */
public class LSDevSDK {
	public static final int SHARE_RC = 9100;
	
	/**
	 * Set during init and never cleared in this class. A second init call returns at once, so its
	 * key, language and listener arguments are ignored.
	 */
	public static boolean isInit = false;
	/**
	 * Becomes true only after a config response with result true and every required key present.
	 */
	public static boolean isConfigFetch = false;
	
	public static Context applicationContext;
	public static Activity rootActivity;
	public static String packageName = "";
	public static String appKey = "";
	public static String secret = "";
	public static String uid = "";
	public static boolean isUidSet = false;
	public static String lang = "en";
	public static String deviceId = "";
	public static String advertisingId = null;
	public static String appVersionCode = "";
	public static LSDevSDKListener listener;
	public static ImageLoader imageLoader;
	
	// From the SDK config
	public static double prizeRatio = 1;
	public static int userPurchaseCount = 0;
	public static boolean userShouldShowAd = true;
	public static boolean isAdEnable = false;
	public static boolean isPollfishEnable = false;
	public static boolean isTapjoyEnable = false;
	public static String donatePackage = "";
	public static String shareLink = "";
	static String pollfishKey = "";
	private static String unit = "";
	private static String csEmail = "";
	
	/**
	 * The delay in seconds before the next config retry. Only retryFetchConfig changes it, and a
	 * successful fetch does not reset it.
	 */
	private static int configRetryTime = 1;
	
	public static void init(Activity activity, String appKey, String hashKey, String lang, LSDevSDKListener listener) {
		if (isInit) {
			return;
		}
		rootActivity = activity;
		applicationContext = activity.getApplicationContext();
		packageName = activity.getPackageName();
		LSDevSDK.appKey = appKey;
		LSDevSDK.secret = hashKey;
		LSDevSDK.lang = lang;
		LSDevSDK.listener = listener;
		try {
			// Both lookups share one try block. If the device id lookup throws (for example
			// without the phone permission), the version code is skipped too and appVersionCode
			// stays at "".
			deviceId = ((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			appVersionCode = String.valueOf(activity.getPackageManager().getPackageInfo(packageName, 0).versionCode);
		} catch (Exception e) {
			Log.v("Device id or version code not available: " + e);
		}
		// getDeviceId can return null, for example on a device without telephony. Replacing null
		// with "" lets later code treat it as a String.
		if (deviceId == null) {
			deviceId = "";
		}
		imageLoader = new ImageLoader();
		// isInit is set before the controllers start. If one of them throws, isInit stays true and
		// a later init call will not try again.
		isInit = true;
		Language.setSystemLanguage(lang);
		
		// These controllers need nothing from the server config. Tapjoy, analytics and ads wait
		// for the fetchConfig callback.
		ShareController.init();
		NotificationController.init(applicationContext);
		LogcatController.init();
		HeartBeatController.init();
		GoogleBillingController.init(activity);
		GoogleGameController.init(activity);
		fetchConfig(activity);
		// This runs right after the config request is sent, not after it answers.
		logReferrer();
	}
	
	/**
	 * The controllers that need the config's ids start once it arrives. A failed fetch is tried
	 * again after 1, 2, 4 ... seconds, at most a minute apart.
	 */
	private static void fetchConfig(final Activity activity) {
		new API().request("sdk_config_get", new JSONObject(), new APICallback() {
			public void onFinished(Object... results) {
				JSONObject json = (JSONObject)results[0];
				try {
					// result, resultCode and data are all read before result is checked. A
					// response missing any of them throws JSONException and goes to retry, even
					// when result is false.
					boolean result = json.getBoolean("result");
					json.getString("resultCode");
					JSONObject data = json.getJSONObject("data");
					if (result) {
						// The fields are assigned one by one. If a later key is missing, the
						// fields already written keep their new values while the config is fetched
						// again.
						unit = data.getString("unit");
						prizeRatio = data.getDouble("prize_ratio");
						userShouldShowAd = data.getBoolean("user_should_show_ad");
						isAdEnable = data.getBoolean("ad_enable");
						isPollfishEnable = data.getBoolean("pollfish_enable");
						isTapjoyEnable = data.getBoolean("tapjoy_enable");
						donatePackage = data.getString("donate_package");
						shareLink = data.getString("share_link");
						pollfishKey = data.getString("pollfish_key");
						csEmail = data.getString("cs_email");
						userPurchaseCount = data.getInt("purchase_count");
						isConfigFetch = true;
						
						// The Tapjoy keys are read only when Tapjoy is enabled, so a response
						// without them fails only in that case.
						if (isTapjoyEnable) {
							TapjoyController.init(activity, data.getString("tapjoy_app_id"), data.getString("tapjoy_secret"));
						}
						GoogleAnalyticsController.init(activity, data.getString("analytics_tracker_id"));
						AdController.init(activity, data.getString("admob_id"));
						// The server tells the game whether this player debugs; the game decides.
						listener.setDebugMode(data.getBoolean("debug_mode"));
					} else {
						retryFetchConfig(activity);
					}
				} catch (JSONException e) {
					retryFetchConfig(activity);
				}
			}
		});
	}
	
	private static void retryFetchConfig(final Activity activity) {
		Log.v("Retry fetch SDK config after " + configRetryTime + " second");
		// The no-argument Handler posts to the looper of the thread running this callback, so the
		// retry runs on that thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				fetchConfig(activity);
			}
		}, configRetryTime * 1000);
		// The delay just posted uses the old value. Example: successive retries wait 1, 2, 4, 8,
		// 16 and 32 seconds, then 60 each time after that.
		configRetryTime = Math.min(configRetryTime * 2, 60);
	}
	
	public static void setLSDevSDKListener(Activity activity, LSDevSDKListener listener) {
		LSDevSDK.listener = listener;
	}
	
	public static void setDebugMode(boolean debug) {
		Log.setDebugMode(debug);
	}
	
	/**
	 * Capture starts only after init, which prepares the logcat controller.
	 */
	public static void startRemoteLogging(Activity activity) {
		if (isInit) {
			LogcatController.startCapture();
		}
	}
	
	public static void stopRemoteLogging(Activity activity) {
		// Unlike start, this does not check isInit.
		LogcatController.stopCapture();
	}
	
	public static void setLang(Activity activity, String lang) {
		LSDevSDK.lang = lang;
		// Before init, only the field changes, and init's own lang argument replaces it later.
		if (isInit) {
			Language.setSystemLanguage(lang);
			// Only the unit is fetched again. A failed or false answer is not retried, so the unit
			// keeps its previous value.
			fetchUnit();
		}
	}
	
	/**
	 * The server names the currency in the request's language, so a new language asks for it again.
	 */
	private static void fetchUnit() {
		new API().request("sdk_config_get", new JSONObject(), new APICallback() {
			public void onFinished(Object... results) {
				JSONObject json = (JSONObject)results[0];
				try {
					if (json.getBoolean("result")) {
						unit = json.getJSONObject("data").getString("unit");
					}
				} catch (JSONException e) {
					Log.v("Currency name not available: " + e);
				}
			}
		});
	}
	
	public static void setUid(Activity activity, String uid) {
		LSDevSDK.uid = uid;
		isUidSet = true;
		// This needs no init. It calls both controllers whether or not the config callback has
		// started them yet.
		TapjoyController.setUid(uid);
		GoogleAnalyticsController.setUid(uid);
	}
	
	/**
	 * The name of the game's currency, in the SDK language; "" until the config arrives.
	 */
	public static String getUnit() {
		return unit;
	}
	
	/**
	 * A configuration change brings back the device language, so the SDK language is set again.
	 */
	public static Configuration getNewConfiguration(Activity activity, Configuration newConfig) {
		if (isInit) {
			// The locale is read only after the language has been set again. Before init, the
			// configuration is returned unchanged.
			Language.setSystemLanguage(lang);
			newConfig.locale = Locale.getDefault();
		}
		return newConfig;
	}
	
	// The game activity
	public static void onStart(Activity activity) {
		// The game activity's own lifecycle drives only the ad controller.
		AdController.onStart(activity);
	}
	
	public static void onStop(Activity activity) {
		AdController.onStop(activity);
	}
	
	public static void onPause(Activity activity) {
		AdController.onPause(activity);
	}
	
	public static void onResume(Activity activity) {
		AdController.onResume(activity);
	}
	
	// Every activity, the SDK's own screens too
	public static void onActivityStart(Activity activity) {
		GoogleAnalyticsController.onStart(activity);
	}
	
	public static void onActivityStop(Activity activity) {
		GoogleAnalyticsController.onStop(activity);
	}
	
	public static void onActivityPause(Activity activity) {
		// Every activity's pause and resume feed the heartbeat and Tapjoy controllers, so these
		// hooks must be called from the SDK's own screens too.
		HeartBeatController.onPause(activity);
		TapjoyController.onPause(activity);
	}
	
	public static void onActivityResume(Activity activity) {
		HeartBeatController.onResume(activity);
		TapjoyController.onResume(activity);
	}
	
	/**
	 * Billing is bound on the game activity, so only its end unbinds.
	 */
	public static void onActivityDestroy(Activity activity) {
		// The comparison is by identity with the activity given to init. Destroying any other
		// activity leaves billing and ads bound.
		if (activity == rootActivity) {
			GoogleBillingController.onDestroy(activity);
			AdController.onDestroy(activity);
		}
	}
	
	public static void showOfferWall(Activity activity) {
		if (isInit) {
			activity.startActivity(new Intent(activity, OfferWallActivity.class));
		} else {
			Log.v("showOfferWall before init");
		}
	}
	
	public static void showAd(Activity activity) {
		AdController.showAd(activity);
	}
	
	/**
	 * The lobby pop-up: while the daily contribution can be signed, and the game allows it, a
	 * message whose confirmation opens the contribution screen. Null otherwise.
	 */
	public static AlertMessage getAlertMessage(final Activity activity, boolean canShowContribution) {
		if (!isInit || !canShowContribution) {
			return null;
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		// A missing key reads as 0, so a player who has never signed gets the message, as long as
		// the current timestamp is not negative.
		if (Util.getCurrentTimeStamp() < settings.getInt("nextSignAvailableTime", 0)) {
			return null;
		}
		// The callback ignores its results and always opens the contribution screen from the
		// activity passed in here.
		return new AlertMessage("contribution", Language.show(R.string.notification_contribution_prize_ready), new AlertMessageCallback() {
			public void onFinished(Object... results) {
				activity.startActivity(new Intent(activity, OfferWallContributionActivity.class));
			}
		});
	}
	
	public static void purchaseWithGoogleBilling(Activity activity, String productId, String developerPayload, PurchaseCallback callback) {
		GoogleBillingController.purchase(activity, productId, developerPayload, callback);
	}
	
	public static void getItemsDetailWithGoogleBilling(Activity activity, ArrayList<String> items, GetItemsDetailCallback callback) {
		GoogleBillingController.getItemsDetail(activity, items, callback);
	}
	
	public static void subscribeWithGoogleBilling(Activity activity, String productId, SubscribeCallback callback) {
		GoogleBillingController.subscribe(activity, productId, callback);
	}
	
	public static void getSubscriptionItemsStatusWithGoogleBilling(Activity activity, ArrayList<String> items, GetSubscriptionItemsStatusCallback callback) {
		GoogleBillingController.getSubscriptionItemsStatus(activity, items, callback);
	}
	
	/**
	 * Works before init too: the task store only needs the application context.
	 */
	public static void addNotificationTask(Activity activity, String id, String icon, String title, String message, int delay, int repeatInterval) {
		// NotificationController.init is called on every add or remove, including after
		// LSDevSDK.init has already called it.
		NotificationController.init(activity.getApplicationContext());
		NotificationController.addNotificationTask(id, icon, title, message, delay, repeatInterval);
	}
	
	public static void removeNotificationTask(Activity activity, String id) {
		NotificationController.init(activity.getApplicationContext());
		NotificationController.removeNotificationTask(id);
	}
	
	/**
	 * Opens a mail to customer service with the game's values, one "key: value" line each in the
	 * map's order, and the player's uid and version.
	 */
	public static void contactCS(Activity activity, LinkedHashMap<String, String> info) {
		StringBuilder text = new StringBuilder();
		// The LinkedHashMap keeps insertion order. Example: {"Level":"12","Coins":"300"} gives
		// "Level: 12\nCoins: 300\n", followed by the UID and Version lines.
		for (Map.Entry<String, String> entry : info.entrySet()) {
			text.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
		}
		text.append("UID: ").append(uid).append("\n");
		text.append("Version: ").append(appVersionCode).append("\n");
		
		// Before the config arrives, csEmail is "", so the mail opens with no recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + csEmail));
		intent.putExtra(Intent.EXTRA_SUBJECT, Util.getApplicationName(activity));
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no mail app installed, the failure is only logged and the player sees nothing.
			Log.v("No mail app for contactCS");
		}
	}
	
	public static void loginGoogleGame(Activity activity, LoginCallback callback) {
		GoogleGameController.login(activity, callback);
	}
	
	public static void logoutGoogleGame(Activity activity) {
		GoogleGameController.logout(activity);
	}
	
	public static boolean isGoogleGameConnected(Activity activity) {
		return GoogleGameController.isConnected(activity);
	}
	
	public static void unlockGoogleGameAchievement(Activity activity, String achievementID) {
		GoogleGameController.unlockAchievements(activity, achievementID);
	}
	
	public static void submitScoreToGoogleGame(Activity activity, String leaderboardID, long score) {
		GoogleGameController.submitScore(activity, leaderboardID, score);
	}
	
	public static void shareMessage(Activity activity, String subject, String message, ShareCallback callback) {
		ShareController.shareMessage(activity, subject, message, callback);
	}
	
	/**
	 * Sends the install referrer that InstallReferrerTrackingReceiver stored. It is kept until
	 * the server has taken it.
	 */
	public static void logReferrer() {
		// This needs applicationContext, which only init sets.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		String referrer = settings.getString("referrer", "");
		// Without a stored referrer, no request is sent.
		if (referrer.equals("")) {
			return;
		}
		try {
			new API().request("referrer_log", new JSONObject().put("referrer", referrer), new APICallback() {
				public void onFinished(Object... results) {
					// optBoolean gives false when result is missing. In that case, or when the
					// server says false, the referrer stays stored and is sent again on the next
					// call.
					if (((JSONObject)results[0]).optBoolean("result")) {
						settings.edit().remove("referrer").commit();
					}
				}
			});
		} catch (JSONException e) {
			Log.v("referrer_log: " + e);
		}
	}
}
