/*
 * Adapts the varargs Callback to a typed onLogin; callers must pass result, player id, name,
 * avatar URL and token in that order, as a Boolean followed by Strings.
 */
package com.elrenix.devsdk;

public abstract class LoginCallback implements Callback {
	public void onFinished(Object... params) {
		Boolean result = (Boolean)params[0];
		String playerID = (String)params[1];
		String playerName = (String)params[2];
		String playerAvaterURL = (String)params[3];
		String playerToken = (String)params[4];
		onLogin(result, playerID, playerName, playerAvaterURL, playerToken);
	}
	public abstract void onLogin(boolean result, String playerID, String playerName, String playerAvaterURL, String playerToken);
}
