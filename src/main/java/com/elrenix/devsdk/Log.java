/*
 * Verbose logging wrapper that stays silent until setDebugMode(true); the one-argument form uses
 * the tag LSDevSDK.
 */
package com.elrenix.devsdk;

public class Log {
	public static boolean canVerbose = false;
	public static void v(String tag, String text) {
		if(canVerbose) {
			android.util.Log.v(tag,text);
		}
	}
	public static void v(String text) {
		Log.v("LSDevSDK", text);
	}
	public static void setDebugMode(boolean mode) {
		Log.canVerbose = mode;
	}
}
