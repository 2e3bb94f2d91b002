/* Stand-in for Google Play services' GoogleAuthUtil (auth service): gives the OAuth token of the account signed in on this device. */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.api.SignedInAccount;

import java.io.IOException;

public class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		SignedInAccount account = SignedInAccount.current;
		if (account == null || accountName == null || !accountName.equals(account.accountName)) {
			throw new GoogleAuthException("account " + accountName + " is not signed in on this device");
		}
		return account.token;
	}
}
