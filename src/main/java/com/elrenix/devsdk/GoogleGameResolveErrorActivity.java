/*
 * Resolves a Google sign-in connection failure that GoogleGameController stored. If the failure
 * has a resolution, that resolution is started and the activity waits for its RC_SIGN_IN result.
 * If not, the resolving flag is cleared, the login is reported failed and the activity closes. An
 * OK result reconnects the shared client; any other shows an error dialog and reports failure.
 */
package com.elrenix.devsdk;

import android.content.Intent;
import android.os.Bundle;

public class GoogleGameResolveErrorActivity extends LSDevSDKBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LSDevSDK.isInit) {
			finish();
			return;
		}
		
		Log.v("GoogleGameResolveErrorActivity");
		
		if (!GoogleGameBaseGameUtils.resolveConnectionFailure(
				GoogleGameResolveErrorActivity.this, 
				GoogleGameController.mGoogleApiClient,
				GoogleGameController.failConnectionResult, 
				GoogleGameController.RC_SIGN_IN, 
				Language.show(R.string.google_game_unknown_error))) {
			Log.v("Cannot resolve");

			GoogleGameController.isResolvingConnectionFail = false; 

			GoogleGameController.finishLogin(false, null, null, null, null);
			
			finish();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		Log.v("GoogleGameResolveErrorActivity onActivityResult");
		
		if (requestCode == GoogleGameController.RC_SIGN_IN) {
			GoogleGameController.isResolvingConnectionFail = false;

			if (responseCode == RESULT_OK) {
				Log.v("GoogleGameResolveErrorActivity connect again");
				
				// Reconnecting hands the rest of the login back to the controller's connection
				// callbacks.
				GoogleGameController.mGoogleApiClient.connect();
			} else {
				Log.v("GoogleGameResolveErrorActivity real error");
				
				GoogleGameBaseGameUtils.showActivityResultError(GoogleGameController.loginActivity,requestCode,responseCode, R.string.google_game_sign_in_failed);
				
				GoogleGameController.finishLogin(false, null, null, null, null);
			}
		}
		
		// The activity closes after any result, including ones with other request codes.
		finish();
	}
}
