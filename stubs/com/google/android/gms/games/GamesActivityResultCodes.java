/* Stand-in for Google Play services' GamesActivityResultCodes: result codes of the Games sign-in screens. */
package com.google.android.gms.games;

public class GamesActivityResultCodes {
	public static final int RESULT_LICENSE_FAILED = 10003;
	public static final int RESULT_APP_MISCONFIGURED = 10004;
	public static final int RESULT_SIGN_IN_FAILED = 10002;
}
