/*
 * Static helpers for clock values, installed packages and store links, a bounded random number,
 * the device ID, connectivity, joining strings and formatting amounts. Only the single shared
 * Random instance carries state between calls.
 */
package com.elrenix.devsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

public class Util {
	private static Random random = new Random();
	
	/**
	 * Seconds since the epoch.
	 */
	public static int getCurrentTimeStamp() {
		// Integer division by 1000L drops the milliseconds before the cast.
		return (int)(System.currentTimeMillis() / 1000L);
	}
	
	/**
	 * Seconds since boot, sleep included.
	 */
	public static int getUpTime() {
		return (int)(SystemClock.elapsedRealtime() / 1000L);
	}
	
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Only whether the lookup throws decides the answer; the returned info is ignored.
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Opens the app's store page, in the store app when there is one, else in the browser.
	 */
	public static void openAppStore(Activity activity, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// The market: link is used only if some activity resolves it, otherwise the web page is
		// opened.
		if (!isIntentAvailable(activity, intent)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.v("No store or browser for " + packageName);
		}
	}
	
	public static void openApp(Activity activity, String packageName) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		// A null intent means there is no launchable activity for the package, and then nothing
		// happens.
		if (intent != null) {
			activity.startActivity(intent);
		}
	}
	
	public static boolean isIntentAvailable(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
		// what startActivity needs.
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
	
	public static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
	
	/**
	 * A whole number from min to max, both included.
	 */
	public static int randomWithRange(int min, int max) {
		// This also keeps nextInt from getting a bound of zero or less, which throws: min 5 with
		// max 2 gives 5.
		if (max <= min) {
			return min;
		}
		// For 1 to 6, nextInt(6) gives 0 to 5, and adding min gives 1 to 6.
		return min + random.nextInt(max - min + 1);
	}
	
	/**
	 * Null when there is no context yet.
	 */
	public static String getAndroidID(Context context) {
		if (context == null) {
			return null;
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
	
	public static String implode(String separator, String[] pieces) {
		StringBuilder builder = new StringBuilder();
		// The separator goes only between pieces: "," with a, b, c gives "a,b,c", and an empty
		// array gives "".
		for (int i = 0; i < pieces.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(pieces[i]);
		}
		return builder.toString();
	}
	
	/**
	 * Groups the digits in thousands, for example 1234567 gives "1,234,567".
	 */
	public static String formatNumber(long number) {
		// Locale.US keeps the comma grouping whatever the device locale is.
		return NumberFormat.getIntegerInstance(Locale.US).format(number);
	}
	
	/**
	 * Shortens large amounts with K and M, for example 950 gives "950", 1500 gives "1.5K" and
	 * 2000000 gives "2M".
	 */
	public static String coinAbbreviation(int coin) {
		DecimalFormat format = new DecimalFormat("0.#");
		if (coin >= 1000000) {
			// Flooring to one decimal truncates instead of rounding: 1999999 gives 19.99999,
			// floored to 19, so "1.9M".
			return format.format(Math.floor(coin / 100000.0) / 10) + "M";
		}
		if (coin >= 1000) {
			// The same truncation gives "1.9K" for 1999 and "999.9K" for 999999, so values just
			// under a million never show as "1000K".
			return format.format(Math.floor(coin / 100.0) / 10) + "K";
		}
		return String.valueOf(coin);
	}
}
