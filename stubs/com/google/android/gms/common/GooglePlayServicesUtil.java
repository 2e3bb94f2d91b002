/* Stand-in for Google Play services' GooglePlayServicesUtil: the device has Play services; error dialogs name the error code. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {
	private static final int SUCCESS = 0;

	/**
	 * Always reports success, whatever the device has, unlike the library, which checks the
	 * installed Play services.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return getErrorDialog(errorCode, activity, requestCode, null);
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		if (errorCode == SUCCESS) {
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode);
		if (cancelListener != null) {
			builder.setOnCancelListener(cancelListener);
		}
		return builder.create();
	}
}
