/*
 * Receives the install referrer broadcast and URL-decodes its "referrer" extra. A non-empty value
 * is saved in the default SharedPreferences under "referrer". If the SDK is initialised,
 * LSDevSDK.logReferrer is then called at once.
 */
package com.elrenix.devsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class InstallReferrerTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("InstallReferrerTrackingReceiver onReceive");
		
		String referrer = intent.getStringExtra("referrer");
	    try {
	    	if (referrer != null) {
				// Bad percent escapes throw IllegalArgumentException; on either decoding failure
				// nothing is stored.
				referrer = URLDecoder.decode(referrer, "UTF-8");
	    	}
		} catch (UnsupportedEncodingException e) {
			Log.v("Referrer: Unsupported Encoding!");
			return;
		} catch (IllegalArgumentException e) {
			Log.v("Referrer: Malformed Encoding!");
			return;
		}
	    Log.v("Referrer: " + referrer);           
	    
	    if (referrer != null && !referrer.equals("")) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("referrer", referrer);
			// commit writes synchronously, so the value is saved before logReferrer is called.
			editor.commit();
			
			if (LSDevSDK.isInit) {
				LSDevSDK.logReferrer();
			}
	    }
	}
}
