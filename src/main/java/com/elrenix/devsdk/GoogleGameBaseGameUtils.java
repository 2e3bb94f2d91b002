package com.elrenix.devsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;

/**
 * Helper class for showing alerts
 */
public class GoogleGameBaseGameUtils {

	/**
	 * Shows an alert dialog with the given message.
	 * 
	 * @param activity
	 *            The activity to use as the context for the dialog.
	 * @param message
	 *            The message to display.
	 */
	public static void showAlert(Activity activity, String message) {
		(new AlertDialog.Builder(activity)).setMessage(message)
				.setTitle(Language.show(R.string.alert_title_tips))
				.setNeutralButton(R.string.btn_confirm, null).create().show();
	}
	
	/**
	 * Resolves a connection failure (from onConnectionFailed()). If the result has a resolution,
	 * it is started so that onActivityResult will be called on the calling activity, and this
	 * method returns true. Otherwise this method returns false.
	 *
	 * @param connectionResult The ConnectionResult received by onConnectionFailed().
	 * @param requestCode An unused request code which will be used to identify
	 *                    the result code.
	 */
	public static boolean resolveConnectionFailure(Activity activity,
	        GoogleApiClient client, ConnectionResult connectionResult,
	        int requestCode, String fallbackErrorMessage) {
	    // Returns true only when a resolution flow was launched. The calling activity must then
	    // stay open to receive onActivityResult with requestCode.
	    if (connectionResult.hasResolution()) {
	        try {
	        	Log.v("has resolution");
	            // Can throw SendIntentException. In that case the method falls through and returns
	            // false.
	            connectionResult.startResolutionForResult(activity, requestCode);
	            return true;
	        } catch (IntentSender.SendIntentException e) {
	        	Log.v("has resolution catch");
	        }
	    } else {
	    	Log.v("no resolution");
	    	
	    	GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), activity, requestCode);
	    }
	    
	    return false;
	}
    
    /**
     * Maps a Games activity result code to a message. A null activity returns immediately because
     * no dialog can be built without one.
     */
    public static void showActivityResultError(Activity activity,int requestCode,int actResultCode,int errorDescription){
        if (activity == null){
            Log.v("*** No Activity. Can't show failure dialog!");
            return;
        }
        
        Log.v("showActivityResultError");
        
        Dialog errorDialog = null;
        
        // The three Games sign-in result codes each get their own localized message. Any other
        // code falls to the Play services error dialog.
        switch (actResultCode) {
            case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
            	errorDialog = makeSimpleDialog(activity,Language.show(R.string.google_game_app_misconfigured));
                break;
            case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
            	errorDialog = makeSimpleDialog(activity, Language.show(R.string.google_game_sign_in_failed));
                break;
            case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
            	errorDialog = makeSimpleDialog(activity, Language.show(R.string.google_game_license_failed));
                break;
            default:
                // No meaningful Activity response code, so generate default Google
                // Play services dialog
                errorDialog = GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity), activity, requestCode, null);
                // When Play services offers no dialog for its availability state, errorDescription
                // is used as the message instead.
                if (errorDialog == null) {
                    // get fallback dialog
                    Log.v("No standard error dialog available. Making fallback dialog.");
                    errorDialog = makeSimpleDialog(activity,Language.show(errorDescription));
                }
                break;
        }
        
        errorDialog.show();
    }
    
    /**
     * Builds the dialog but does not show it; callers must call show() themselves.
     */
    public static Dialog makeSimpleDialog(Activity activity,String text) {
        return (new AlertDialog.Builder(activity)).setMessage(text)
                .setNeutralButton(R.string.btn_confirm, null).create();
    }

    /**
     * Same as the two-argument overload, with a title added.
     */
    public static Dialog makeSimpleDialog(Activity activity,String title,String text) {
        return (new AlertDialog.Builder(activity)).setTitle(title).setMessage(text)
                .setNeutralButton(R.string.btn_confirm, null).create();
    }
    

}
