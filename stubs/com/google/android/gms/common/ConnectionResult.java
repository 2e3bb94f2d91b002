/* Stand-in for Google Play services' ConnectionResult (sign-in service): why a connection failed, and the sign-in screen that can resolve it. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	private final int errorCode;
	private final boolean resolution;

	public ConnectionResult(int errorCode, boolean hasResolution) {
		this.errorCode = errorCode;
		this.resolution = hasResolution;
	}

	public boolean hasResolution() {
		return resolution;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (!resolution) {
			throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
		}
		activity.startActivityForResult(new Intent("com.google.android.gms.SIGN_IN"), requestCode);
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + ", hasResolution=" + resolution + "}";
	}
}
