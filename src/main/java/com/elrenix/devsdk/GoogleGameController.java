/*
 * Signs a player in to Google Play Games and Google+ through a single static GoogleApiClient, and
 * serves achievements, leaderboards and friend lists from it. init must run first: it builds the
 * client and its callbacks once. login records the caller and connects. onConnected reads the
 * current player and fetches an OAuth token on GetTokenTask's background thread. finishLogin
 * normalises the result and hands it to the caller. On the first connection failure of a login,
 * the failure is stored and GoogleGameResolveErrorActivity is started. That activity reads and
 * writes the package-visible static fields here and ends the login through finishLogin or a
 * reconnect.
 */
package com.elrenix.devsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;

public class GoogleGameController {
	/**
	 * The activity from the latest login call; it starts the resolve activity, and the resolve
	 * activity uses it for error dialogs.
	 */
	static Activity loginActivity;
	static GoogleApiClient mGoogleApiClient;
	/**
	 * The failure the resolve activity tries to resolve; set just before that activity starts.
	 */
	static ConnectionResult failConnectionResult;
	
	private static LoginCallback loginCallback;
	private static GoogleApiClient.ConnectionCallbacks onGoogleConnectSuccessCallback;
	private static GoogleApiClient.OnConnectionFailedListener onGoogleConnectFailCallback;

	private static boolean isInit = false; 
	/**
	 * Set by login and cleared only in finishLogin; while it is set, further login calls return
	 * without calling their callback.
	 */
	private static boolean isLoggingIn = false; 

	/**
	 * Only the first failure of each login starts a resolution; later failures in the same login
	 * are only logged.
	 */
	private static boolean loginFirstTrial = true; 

	/**
	 * True while the resolve activity handles a failure; the resolve activity clears it.
	 */
	static boolean isResolvingConnectionFail = false;
	
	/**
	 * Request codes that identify sign-in, achievement and leaderboard results in
	 * onActivityResult.
	 */
	static int RC_SIGN_IN = 9001;
	static int RC_ACHIEVEMENT = 9002;
	static int RC_LEADERBOARD = 9003;
    
	/**
	 * Returns true only on the first call. Later calls return false and keep the client built with
	 * the first activity.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean init(final Activity activity) {
		if (!isInit) {
			Log.v("INIT google game service");
			
			isInit = true;
	
			onGoogleConnectSuccessCallback = new GoogleApiClient.ConnectionCallbacks() {
	            @Override
	            public void onConnected(Bundle bundle) {
					Log.v("Google Game Login Connected");
	                // With no current player the login fails at once.
	                Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
	                if (p != null) {
			            final String playerID = p.getPlayerId();
			            final String playerName = p.getDisplayName();
			            final String playerAvatarURL = p.getIconImageUrl();
	
			            GetTokenTask myTask = new GetTokenTask(new Callback() {
						    @Override
						    public void onFinished(Object... obj) {
			                    String playerToken = (String)obj[0];
			                    
			                    Log.v("Google Play Token received: " + (playerToken != null && !playerToken.equals("")));
			                    
			                    if (playerToken != null && !playerToken.equals("")) {
					                finishLogin(true, playerID, playerName, playerAvatarURL, playerToken);
			                    }
			                    else {
					                finishLogin(false, null, null, null, null);
			                    }
						    }
			            });
	
			            // The scope follows the "oauth2:" prefix and space-separated scope format
			            // that GoogleAuthUtil.getToken takes.
			            String accountName = Games.getCurrentAccountName(mGoogleApiClient);
	                    String scope = "oauth2:" + Plus.SCOPE_PLUS_LOGIN.toString() + " " + Games.SCOPE_GAMES.toString();
	                    
	                    Log.v("Google Play AccountName: " + accountName);
	                    Log.v("Google Play scope: " + scope);
	                    
						// From Honeycomb on, the thread pool executor runs the task in parallel
						// rather than queued on the serial executor. The argument order matches
						// the casts in doInBackground: activity, account name, scope.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
							myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity, accountName, scope);
						else
							myTask.execute(activity, accountName, scope);
	                }
	                else
	                	finishLogin(false, null, null, null, null);
	            }
	
	            @Override
	            public void onConnectionSuspended(int i) {
					Log.v("Google Game Login Suspended");
	            }
	        };
	        
	        onGoogleConnectFailCallback = new GoogleApiClient.OnConnectionFailedListener() {
	            @Override
	            public void onConnectionFailed(ConnectionResult connectionResult) {
					Log.v("Google Game Login Failed");
					
					if (!isResolvingConnectionFail) {
						if (loginFirstTrial) {
							loginFirstTrial = false;
							
					    	isResolvingConnectionFail = true;
							
							failConnectionResult = connectionResult;
							
							Intent intent = new Intent(loginActivity, GoogleGameResolveErrorActivity.class); 
					        
					        loginActivity.startActivity(intent);
						}
					}
	            }
	        };
	            	
	        mGoogleApiClient = new GoogleApiClient.Builder(activity)
	                .addConnectionCallbacks(onGoogleConnectSuccessCallback)
	                .addOnConnectionFailedListener(onGoogleConnectFailCallback)
	                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
	                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
	                .build();
	        
			return true; 
		}
		else {
			return false; 
		}
	}
		
	/**
	 * isLoggingIn is cleared before the callback so the callback may start a new login. A success
	 * without a player id or token becomes a failure, and null name or avatar becomes "". On
	 * failure all four strings are "", not null. Example: (true, "p1", null, null, "") ends as
	 * (false, "", "", "", "").
	 */
	static void finishLogin(boolean result, String playerID, String playerName, String playerAvaterURL, String playerToken) {
		isLoggingIn = false;

		if (result) {
			if (playerID == null || playerID.equals("") || playerToken == null || playerToken.equals(""))
				result = false;
			else {
				if (playerName == null)
					playerName = "";
				if (playerAvaterURL == null)
					playerAvaterURL = "";
			}
		}

		if (!result) {
			playerID = "";
			playerName = "";
			playerAvaterURL = "";
			playerToken = "";
		}
		
		Log.v("Finish Login");

    	loginCallback.onFinished(result, playerID, playerName, playerAvaterURL, playerToken);
	}
	
	public static void login(Activity activity, LoginCallback callback) {
		// Before init the callback receives nulls, not the empty strings finishLogin sends.
		if (isInit) {
    		if (!isLoggingIn) {
    			isLoggingIn = true;
				
				loginActivity = activity; 
				loginCallback = callback; 
				
				// Reset per login so this login's first failure may start a resolution.
				loginFirstTrial = true; 
				isResolvingConnectionFail = false; 
			
		        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()){
		        	Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
		            
		        	if (p != null) {
		        		// Already connected: the player's token is fetched as after a new connection.
		                onGoogleConnectSuccessCallback.onConnected(null);
		        	}
		        	else {
		            	// The login then ends through onConnected or onConnectionFailed.
		            	mGoogleApiClient.connect();
		        	}
		        }
		        else {
		        	mGoogleApiClient.connect();
		        }
    		}
		}
		else {
		    callback.onFinished(false, null, null, null, null);
		}
	}
	
	public static void logout(Activity activity) {
		if (isInit) {
			if (mGoogleApiClient.isConnected() == true) {
			    Games.signOut(mGoogleApiClient);
			    mGoogleApiClient.disconnect();
			}
		}
	}
	
	public static void unlockAchievements(Activity activity, String achievementID) {
    	if (isConnected(activity)) {
    		try {
    			// Any exception is swallowed; the caller gets no report of failure.
    			Games.Achievements.unlock(mGoogleApiClient, achievementID);
    		} catch (Exception e) { }
    	}
	}
	
	public static void submitScore(Activity activity, String leaderboardID, long score) {
    	if (isConnected(activity)) {
    		try {
    			Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardID, score);
    		} catch (Exception e) { }
    	}
	}
	
	public static void showAchievement(Activity activity) {
    	if (isConnected(activity)) {
    		activity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_ACHIEVEMENT);
    	}
	}

	public static void showLeaderboard(Activity activity) {
    	if (isConnected(activity)) {
    		activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), RC_LEADERBOARD);
    	}
	}

	public static void getFriendList(Activity activity, final GetFriendListCallback callback) {
    	if (isConnected(activity)) {
			// No page token is passed, so only the first page of visible people is requested.
			Plus.PeopleApi.loadVisible(mGoogleApiClient, null).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
				@Override
				public void onResult(People.LoadPeopleResult peopleData) {
				    ArrayList<GoogleUser> resultList = new ArrayList<GoogleUser>();
				    PersonBuffer personBuffer = null;
				    
				    // A non-success status gives the callback an empty list; a disconnected client
				    // gives it null.
				    if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
				        personBuffer = peopleData.getPersonBuffer();
				        try {
				            int count = personBuffer.getCount();
				            for (int i = 0; i < count; i++) {
				                Person p=personBuffer.get(i);
								String userName = (p.getDisplayName() == null) ? "" : p.getDisplayName();
								String userAvatarURL = (p.getImage() == null) ? "" : ((p.getImage().getUrl() == null) ? "" : p.getImage().getUrl());
				            	Log.v("Friend " + i + ": " + userName + " " + userAvatarURL);
				                resultList.add(new GoogleUser(p.getId(), userName, userAvatarURL));
				            }
				        } finally {
				            // The buffer is closed in finally even if reading a person throws.
				            personBuffer.close();
				        }
				    } else {
				    	Log.v("Error requesting visible circles: " + peopleData.getStatus());
				    }

				    callback.onFinished(resultList);
				}
			});
    	}
    	else
    		callback.onFinished(new Object[] { null });
	}

    public static boolean isConnected(Activity activity) {
    	// The result depends only on the shared client; the activity argument plays no part.
    	return (mGoogleApiClient!=null && mGoogleApiClient.isConnected()); 
    }
    
    /**
     * Fetches an OAuth token off the main thread and hands it to the callback on the main thread.
     */
    static class GetTokenTask extends AsyncTask<Object, Integer, String>
    {
    	Callback callback;
    	
    	public GetTokenTask(Callback callback) {
    		this.callback = callback;
    	}
    	
        @Override
        protected String doInBackground(Object... objects) {
			Log.v("Google Play Game doInBackground");
        	
        	Activity activity = (Activity)objects[0];
        	String accountName = (String)objects[1];
        	String scope = (String)objects[2];
        	// Any exception from getToken leaves the token as "", which onConnected treats as a
        	// failed login.
        	String token = "";
        	try {
        	    token = GoogleAuthUtil.getToken(activity, accountName, scope);
        	} 
        	catch (Exception e) { }

        	return token;
        }

        @Override
        protected void onPostExecute(String result) {
			Log.v("Google Play Game onPostExecute");
	    	
  		    // onPostExecute runs on the main thread, so finishLogin and the login callback run
  		    // there.
  		    callback.onFinished(result);
        }
    }    
}
