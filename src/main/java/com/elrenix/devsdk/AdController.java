/*
 * Decides when, and through which ad network, an interstitial is shown. init must run first: it
 * applies the Admob settings cached from the last server config, or the given ID. It then fetches
 * a fresh config, which may switch the active network to Appodeal, and retries with growing delays
 * on failure. showAd enforces a cooldown, waits a random delay from the active network's range,
 * and on failure falls back to Admob or reports a miss. All state is static and shared by every
 * caller.
 */
package com.elrenix.devsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdController {
    /**
     * Assigned in init before the first fetchConfig, whose callback saves config through the
     * editor.
     */
    private static SharedPreferences settings;
    private static SharedPreferences.Editor sharedPreferencesEditor;

    // Init flags
    private static boolean isInit = false;
    /**
     * Track which controllers are set up; showAd only uses a network whose flag is set.
     */
    private static boolean isAdmobInit = false;
    private static boolean isMobvistaInit = false;
    private static boolean isAppodealInit = false;

    // Config retry and default Admob ID
    private static int retryTime = 1;
    /**
     * The Admob ID used at init: the cached server value if one exists, otherwise the argument.
     */
    private static String defaultAdmobID = "";

    // Control variables
    private static int cdTime = 0;
    /**
     * Uptime reading after which the next ad may be scheduled, in the same units as
     * Util.getUpTime; cdTime is added each time the cooldown check passes.
     */
    private static int nextShowTime = 0;
    /**
     * The active network. The config loop sets it for each network it applies, so the last
     * recognised entry in ad_list wins.
     */
    private static String useAdNetwork = "admob";

    public static void init(Activity activity, String admobID) {
        if (!isInit) {
            settings = PreferenceManager.getDefaultSharedPreferences(LSDevSDK.applicationContext);
            sharedPreferencesEditor = settings.edit();

            // setup default value, or the values saved by the last config fetch
            defaultAdmobID = settings.getString("admobAdID", admobID);
            // Admob is set up at once from cached values so ads can show before the config reply
            // arrives; with nothing cached the delay range is 0 to 2000 ms.
            AdmobController.init(activity, defaultAdmobID);
            AdmobController.setAdTime(activity, settings.getInt("admobAdStart", 0), settings.getInt("admobAdEnd", 2000));
            cdTime = settings.getInt("adCdTime", 0);
            isAdmobInit = true;
            useAdNetwork = "admob";

            // If this fetch fails, the cached values applied above stay in effect while retries
            // run.
            fetchConfig(activity);

            isInit = true;
            Log.v("Default admobID: " + admobID);
        }
    }

    /**
     * Schedules fetchConfig after retryTime seconds, then doubles the delay up to 60, so
     * successive retries wait 1, 2, 4, 8, 16, 32, 60, 60 ... seconds.
     */
    private static void retryFetchConfig(final Activity activity) {
        Log.v("Retry fetch ad config after " + retryTime + " second");
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                fetchConfig(activity);
            }
        }, retryTime * 1000);
        retryTime = Math.min(retryTime * 2, 60);
    }

    /**
     * Requests ad_config_get and applies the reply in the callback: it saves cd_time, then walks
     * ad_list in order, configuring Admob and Appodeal. A false result or any missing key
     * schedules a retry. Settings applied before the failing key stay in effect, and the retry
     * fetches everything again.
     */
    private static void fetchConfig(final Activity activity) {

            Log.v("fetch config");
            new API().request("ad_config_get",
                    new JSONObject(),
                    new APICallback() {
                        public void onFinished(final Object... results) {
                            JSONObject json = (JSONObject) results[0];
                            try {
                                // handle result
                                boolean result = json.getBoolean("result");
                                json.getString("resultCode");
                                JSONObject data = json.getJSONObject("data");
                                if (result) {
                                    JSONArray adList = data.getJSONArray("ad_list");
                                    JSONObject configObject = data.getJSONObject("config");

                                    // cd_time is saved before the ad list is read, so it survives
                                    // a later parse failure.
                                    cdTime = data.getInt("cd_time");
                                    sharedPreferencesEditor.putInt("adCdTime", cdTime);
                                    sharedPreferencesEditor.commit();

                                    for (int i = 0; i < adList.length(); i++) {
                                        Log.v("Ad LIST " + adList.getString(i));
                                        // Names other than admob and appodeal are skipped.
                                        if (adList.getString(i).equals("admob")) {
                                            JSONObject admobConfigObject = configObject.getJSONObject("admob");
                                            if (admobConfigObject != null) {
                                                String admobAdID = admobConfigObject.getString("id");
                                                int admobAdStart = admobConfigObject.getInt("ad_start");
                                                int admobAdEnd = admobConfigObject.getInt("ad_end");
                                                // The first Admob config starts Admob if init has
                                                // not; after that, setAdID rebuilds the interstitial
                                                // with the new ID.
                                                if (!isAdmobInit) {
                                                    AdmobController.init(activity, admobAdID);
                                                } else {
                                                    AdmobController.setAdID(activity, admobAdID);
                                                }
                                                AdmobController.setAdTime(activity, admobAdStart, admobAdEnd);
                                                // Persisted so the next init starts with this ID and
                                                // delay range.
                                                sharedPreferencesEditor.putString("admobAdID", admobAdID);
                                                sharedPreferencesEditor.putInt("admobAdStart", admobAdStart);
                                                sharedPreferencesEditor.putInt("admobAdEnd", admobAdEnd);
                                                sharedPreferencesEditor.commit();
                                                isAdmobInit = true;
                                                useAdNetwork = "admob";
                                                Log.v("admob fetch config success, init with admobid: " + admobAdID);
                                            }
                                        } else if (adList.getString(i).equals("appodeal")) {
                                            JSONObject appodealConfigObject = configObject.getJSONObject("appodeal");
                                            if (appodealConfigObject != null) {
                                                int appodealAdStart = appodealConfigObject.getInt("ad_start");
                                                int appodealAdEnd = appodealConfigObject.getInt("ad_end");
                                                String adId = appodealConfigObject.getString("ad_id");
                                                // Appodeal settings are not persisted, so Appodeal
                                                // is only used after a successful fetch in the
                                                // current process.
                                                AppodealController.init(activity, adId);
                                                AppodealController.setAdTime(activity, appodealAdStart, appodealAdEnd);
                                                isAppodealInit = true;
                                                useAdNetwork = "appodeal";
                                                Log.v("appodeal config success");
                                            }
                                        }
                                    }
                                } else {
                                    retryFetchConfig(activity);
                                }
                            } catch (JSONException e) {
                                 retryFetchConfig(activity);
                            }
                        }
                    }
            );

    }

    /**
     * Fire-and-forget ad_show report; the reply and any JSONException from building the body are
     * both ignored.
     */
    private static void reportShowAd(String adNetwork) {
        try {
            new API().request("ad_show",
                    new JSONObject().put("ad_network", adNetwork),
                    new APICallback() {
                        public void onFinished(final Object... results) {
                        }
                    }
            );
        } catch (JSONException e) {

        }
    }

    /**
     * Reports ad_miss on every call; the offline alert is shown first only when there is no
     * network connection.
     */
    private static void doMissAd(Activity activity) {
        // show alert message if no internet connection
        if (!Util.isNetworkConnected(activity)) {
            new AlertDialog.Builder(activity)
                    .setMessage(Language.show(R.string.alert_message_ad_no_network))
                    .setTitle(Language.show(R.string.alert_title_tips))
                    .setPositiveButton(Language.show(R.string.btn_confirm), null)
                    .setCancelable(false)
                    .show();

        }

        new API().request("ad_miss",
                new JSONObject(),
                new APICallback() {
                    public void onFinished(final Object... results) {
                    }
                }
        );
    }

    /**
     * Second chance after the active network failed: tries Admob unless Admob is the network that
     * just failed, and reports a miss when nothing is shown.
     */
    private static void fallbackShowAd(Activity activity) {
        // fallback to admob if using not admob
        if (useAdNetwork.equals("admob") == false) {
            Log.v("fallbackShowAd");
            if (AdmobController.showAd(activity)) {
                reportShowAd("admob");
            } else {
                doMissAd(activity);
            }
        } else {
            doMissAd(activity);
        }
    }

    /**
     * Does nothing unless init ran and LSDevSDK allows ads for this user. Example: cdTime 30 at
     * uptime 100 sets nextShowTime to 130; calls at uptime 120 or 130 are ignored, and one at 131
     * proceeds.
     */
    public static void showAd(final Activity activity) {
        if (isInit && LSDevSDK.userShouldShowAd && LSDevSDK.isAdEnable) {
            if (nextShowTime < Util.getUpTime()) {
                Log.v("AdController CD time passed, show ad");
                if (useAdNetwork.equals("admob") && isAdmobInit) {
                    // The ad appears after a random delay between the network's adStart and adEnd
                    // in milliseconds, and the show and any fallback run later on this Handler's
                    // thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Log.v("AdController show admob");
                            if (AdmobController.showAd(activity)) {
                                // Reports the active network as it stands when the delay ends,
                                // which a config fetch may have changed meanwhile.
                                reportShowAd(useAdNetwork);
                            } else {
                                fallbackShowAd(activity);
                            }
                        }
                    }, Util.randomWithRange(AdmobController.adStart, AdmobController.adEnd));
                } else if (useAdNetwork.equals("appodeal") && isAppodealInit) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Log.v("AdController show appodeal");
                            if (AppodealController.showAd(activity)) {
                                reportShowAd(useAdNetwork);
                            } else {
                                fallbackShowAd(activity);
                            }
                        }
                    }, Util.randomWithRange(AppodealController.adStart, AppodealController.adEnd));
                }
                // The cooldown restarts when an ad is scheduled, not when it appears, and it
                // restarts even if neither branch ran.
                nextShowTime = Util.getUpTime() + cdTime;
            }
        }
    }

    public static void onStart(final Activity activity) {
    }

    public static void onStop(final Activity activity) {
    }

    public static void onPause(final Activity activity) {
    }

    public static void onResume(final Activity activity) {
    }

    public static void onDestroy(final Activity activity) {
    }
}
