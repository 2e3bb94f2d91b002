/*
 * Runs one share at a time through static state. shareMessage stores the ShareCallback, sets the
 * busy flag and opens ShareActivity with the subject and message as extras. ShareActivity forwards
 * its lifecycle here: onCreate builds one intent per target and shows a picker limited to the apps
 * that can take them, or goes straight to the system chooser. The chosen intent is started for
 * result with LSDevSDK.SHARE_RC. onActivityResult turns that result into a boolean for the
 * callback. Then every end path clears callback, isSharing and sharingPlatform so a new share can
 * start.
 */
package com.elrenix.devsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ShareController {
	
	/**
	 * Callback of the share in progress; set by shareMessage and set back to null by each path
	 * that ends the share.
	 */
	private static ShareCallback callback;
	private static boolean isInit = false;
	/**
	 * True from shareMessage until the share ends; while true, further shareMessage calls fail at
	 * once instead of opening a second picker.
	 */
	private static boolean isSharing = false;
	/**
	 * Target the user picked: "", "facebook", "twitter", "google" or "other"; onActivityResult
	 * uses it only to single out the Facebook result rule.
	 */
	private static String sharingPlatform = "";
	
	/**
	 * Each package name both pins a share intent to one app and is used to look up that app's icon
	 * and label for the picker row.
	 */
	private static String FACEBOOK_PACKAGENAME = "com.facebook.katana";
	private static String TWITTER_PACKAGENAME = "com.twitter.android";
	private static String GOOGLE_PLUS_PACKAGENAME = "com.google.android.apps.plus";
	
	/**
	 * Initialize Sharing module
	 */
	public static void init() {
		// Only the first call sets isInit; later calls do nothing.
		if(!isInit) {
			isInit = true;
		}
	}
	
	/**
	 * Get first URL from text given
	 * 
	 * @param s text
	 * @return first URL match, null if no URL
	 */
	private static String extractUrl(String s) {
		// Stays null when nothing matches, and that null is passed on as the Facebook LINK extra.
		String ret = null;
		
		Pattern urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
            + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
            + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		
		Matcher m = urlPattern.matcher(s);
		if(m.find())
			ret = s.substring(m.start(1), m.end());
		
		Log.v("Extract url: " + s);
		Log.v("Url: " + ret);
		
		return ret;
	}
	
	/**
	 * Create message share window, waiting for user to choose platform. If already sharing at that time don't show.
	 * 
	 * @param activity parent activity
	 * @param subject message subject
	 * @param message message body
	 * @param callback call when user share successfully or not
	 */
	public static void shareMessage(Activity activity, String subject, String message, ShareCallback callback) {
		// A second request while one is running gets false right away, and the stored callback of
		// the running share is kept.
		if(isSharing) {
			if(callback != null)
				callback.onFinished(false);
		} else {
			sharingPlatform = "";
			isSharing = true;
			ShareController.callback = callback;
			
			// onCreate reads these extras back; a "type" other than "message" makes onCreate end
			// the share as failed.
			Intent intent = new Intent(activity, ShareActivity.class);
			intent.putExtra("type", "message");
			intent.putExtra("subject", subject);
			intent.putExtra("message", message);
			
			activity.startActivity(intent);
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	/**
	 * Called at activity on create, call this to initialize 
	 * 
	 * @param activity activity to show dialog
	 */
	static void onCreate(final Activity activity) {
		
		final Bundle bundle = activity.getIntent().getExtras();
		final String type = bundle.getString("type");
		final String subject = bundle.getString("subject");
		final String message = bundle.getString("message");
		
		if(type != null && type.equals("message")) {
			// Each builder returns an intent only for type "message", the only type that reaches
			// this branch.
			final Intent facebookIntent = getFacebookShareIntent(type, subject, message);
			final Intent twitterIntent = getTwitterShareIntent(type, subject, message);
			final Intent googlePlusIntent = getGooglePlusShareIntent(type, subject, message);
			final Intent otherIntent = getOtherShareIntent(type, subject, message);
			
			// The custom picker appears only if at least one of the three apps can take its
			// intent, as reported by Util.isIntentAvailable.
			final boolean isFacebookAvailable = Util.isIntentAvailable(activity, facebookIntent);
			final boolean isTwitterAvailable = Util.isIntentAvailable(activity, twitterIntent);
			final boolean isGooglePlusAvailable = Util.isIntentAvailable(activity, googlePlusIntent);
			
			// With none of the three apps available, the picker is skipped and the system chooser
			// opens directly; its result still comes back through onActivityResult with SHARE_RC.
			if(!isFacebookAvailable && !isTwitterAvailable && !isGooglePlusAvailable) {
				sharingPlatform = "other";
				activity.startActivityForResult(Intent.createChooser(otherIntent,"Share.."), LSDevSDK.SHARE_RC);
			} else {
				// The picker has one row per app, a button for the system chooser and a background
				// that cancels the share.
				activity.setContentView(R.layout.share);
				
				LinearLayout backgroundLayout = (LinearLayout)activity.findViewById(R.id.ShareBackground);
				LinearLayout facebookLayout = (LinearLayout)activity.findViewById(R.id.ShareFacebookLayout);
				LinearLayout twitterLayout = (LinearLayout)activity.findViewById(R.id.ShareTwitterLayout);
				LinearLayout googlePlusLayout = (LinearLayout)activity.findViewById(R.id.ShareGooglePlusLayout);
				ImageView facebookIV = (ImageView)activity.findViewById(R.id.ShareFacebookImage);
				ImageView twitterIV = (ImageView)activity.findViewById(R.id.ShareTwitterImage);
				ImageView googlePlusIV = (ImageView)activity.findViewById(R.id.ShareGooglePlusImage);
				TextView facebookTV = (TextView)activity.findViewById(R.id.ShareFacebookText);
				TextView twitterTV = (TextView)activity.findViewById(R.id.ShareTwitterText);
				TextView googlePlusTV = (TextView)activity.findViewById(R.id.ShareGooglePlusText);
				Button shareButton = (Button)activity.findViewById(R.id.ShareButton);
						
				// Facebook
				if(!isFacebookAvailable) {
					facebookLayout.setVisibility(View.GONE);
				} else {
					// The row shows the installed app's own icon and label, and a failed package
					// lookup hides the row even though the intent resolved. A tap records the
					// platform before starting the intent for result, so onActivityResult applies
					// the right rule.
					try {
						Drawable icon = activity.getPackageManager().getApplicationIcon(FACEBOOK_PACKAGENAME);
						facebookIV.setImageDrawable(icon);
						String appName = (String)(activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(FACEBOOK_PACKAGENAME, 0)));
						facebookTV.setText(appName);
						facebookLayout.setVisibility(View.VISIBLE);
						facebookLayout.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								sharingPlatform = "facebook";
								activity.startActivityForResult(facebookIntent, LSDevSDK.SHARE_RC);
							}
						});
					} catch (PackageManager.NameNotFoundException e) {
						
						facebookLayout.setVisibility(View.GONE);
					}
				}
				
				// Twitter
				if(!isTwitterAvailable) {
					twitterLayout.setVisibility(View.GONE);
				} else {
					try {
						// Same pattern as the Facebook row; "twitter" gets the plain RESULT_OK
						// rule in onActivityResult.
						Drawable icon = activity.getPackageManager().getApplicationIcon(TWITTER_PACKAGENAME);
						twitterIV.setImageDrawable(icon);
						String appName = (String)(activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(TWITTER_PACKAGENAME, 0)));
						twitterTV.setText(appName);
						twitterLayout.setVisibility(View.VISIBLE);
						twitterLayout.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								sharingPlatform = "twitter";
								activity.startActivityForResult(twitterIntent, LSDevSDK.SHARE_RC);
							}
						});
					} catch (PackageManager.NameNotFoundException e) {
						
						twitterLayout.setVisibility(View.GONE);
					}
				}
				
				// GooglePlus
				if(!isGooglePlusAvailable) {
					googlePlusLayout.setVisibility(View.GONE);
				} else {
					try {
						// Same pattern as the Facebook row; "google" gets the plain RESULT_OK rule
						// in onActivityResult.
						Drawable icon = activity.getPackageManager().getApplicationIcon(GOOGLE_PLUS_PACKAGENAME);
						googlePlusIV.setImageDrawable(icon);
						String appName = (String)(activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(GOOGLE_PLUS_PACKAGENAME, 0)));
						googlePlusTV.setText(appName);
						googlePlusLayout.setVisibility(View.VISIBLE);
						googlePlusLayout.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								sharingPlatform = "google";
								activity.startActivityForResult(googlePlusIntent, LSDevSDK.SHARE_RC);
							}
						});
					} catch (PackageManager.NameNotFoundException e) {
						
						googlePlusLayout.setVisibility(View.GONE);
					}
				}
				
				// Always shown: opens the system chooser over the package-free ACTION_SEND intent
				// and marks the platform "other".
				shareButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						sharingPlatform = "other";
						activity.startActivityForResult(Intent.createChooser(otherIntent,"Share.."), LSDevSDK.SHARE_RC);
					}
				});
				
				// A tap outside the rows cancels: it reports false, clears the static state so a
				// new share can start, and closes the activity.
				backgroundLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(callback != null)
							callback.onFinished(false);
						callback = null;
						isSharing = false;
						sharingPlatform = "";
						activity.finish();
					}
				});
			}
		} else {
			// Type other than "message": when a callback is waiting, the share is reset and
			// reported as failed.
			if(callback != null) {
				isSharing = false;
				sharingPlatform = "";
				callback.onFinished(false);
				callback = null;
			}
		}
	}
	
	/**
	 * Called at activity result, call this to handle share result
	 * 
	 * @param activity activity to show dialog
	 * @param requestCode request code
	 * @param resultCode result code
	 * @param data extras
	 */
	static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Results with other request codes are ignored and leave the share running.
		if(requestCode == LSDevSDK.SHARE_RC) {
			if(callback != null) {
				// Facebook counts as shared only with RESULT_OK and a COMPLETION_GESTURE extra
				// equal to "post"; RESULT_OK without that gesture still reports false.
				if(sharingPlatform.equals("facebook")) {
					if(resultCode == Activity.RESULT_OK) {
						String completeGesture = data.getStringExtra("com.facebook.platform.extra.COMPLETION_GESTURE");
						
						// On success the share is logged through API.request as "share_log" with
						// an empty JSON body and a no-op callback, then true is reported.
						if(completeGesture != null && completeGesture.equals("post")) {
							(new API()).request("share_log", new JSONObject(), new APICallback() {
								public void onFinished(Object... obj) {}
							});
							
							callback.onFinished(true);
						} else {
							callback.onFinished(false);	
						}
					} else {
						callback.onFinished(false);	
					}
				} else {
					// Every other platform, the chooser included, counts RESULT_OK alone as a
					// successful, logged share.
					if(resultCode == Activity.RESULT_OK) {
						(new API()).request("share_log", new JSONObject(), new APICallback() {
							public void onFinished(Object... obj) {}
						});
						
						callback.onFinished(true);
					} else {
						callback.onFinished(false);	
					}
				}
			}
			
			// The reset runs for every SHARE_RC result, even when no callback was set, and then
			// the activity closes.
			callback = null;
			isSharing = false;
			sharingPlatform = "";
			activity.finish();
		}
	}
	
	/**
	 * Called when back button pressed, require to close dialog
	 * 
	 * @param activity parent activity to be close
	 */
	static void onBackPressed(Activity activity) {
		// Reports failure and clears the flag and the callback.
		if(callback != null) {
			callback.onFinished(false);
		}
		callback = null;
		isSharing = false;
		sharingPlatform = "";
	}
	
	/**
	 * Get intent to facebook app
	 * 
	 * @param type share type
	 * @param subject content subject
	 * @param message content message
	 * @return facebook app intent
	 */
	private static Intent getFacebookShareIntent(String type, String subject, String message) {
		// Targets the Facebook platform activity with a feed-dialog request: TITLE is the subject,
		// DESCRIPTION is the whole message and LINK is the first URL found in it. Returns null for
		// any type but "message".
		Intent fbIntent = null;
		
		if(type.equals("message")) {
			fbIntent = new Intent();
			fbIntent.setPackage(FACEBOOK_PACKAGENAME);
			fbIntent.setAction("com.facebook.platform.PLATFORM_ACTIVITY");
			fbIntent.putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION", "com.facebook.platform.action.request.FEED_DIALOG");
			fbIntent.putExtra("com.facebook.platform.protocol.PROTOCOL_VERSION", 20130618);
			fbIntent.addCategory(Intent.CATEGORY_DEFAULT);
			fbIntent.putExtra("com.facebook.platform.extra.LINK", extractUrl(message));
			fbIntent.putExtra("com.facebook.platform.extra.TITLE", subject);
			fbIntent.putExtra("com.facebook.platform.extra.SUBTITLE", (String)null);
			fbIntent.putExtra("com.facebook.platform.extra.DESCRIPTION", message);
			fbIntent.putExtra("com.facebook.platform.extra.PLACE", (String)null);
			fbIntent.putExtra("com.facebook.platform.extra.REF", (String)null);
			fbIntent.putExtra("com.facebook.platform.extra.APPLICATION_NAME", "");
			fbIntent.putExtra("com.facebook.platform.extra.DATA_FAILURES_FATAL", true);
			fbIntent.putExtra("com.facebook.platform.extra.APPLICATION_ID", "");
		}
		
		return fbIntent;
	}
	
	/**
	 * Get intent to twitter app
	 * 
	 * @param type share type
	 * @param subject content subject
	 * @param message content message
	 * @return twitter app intent
	 */
	private static Intent getTwitterShareIntent(String type, String subject, String message) {
		// Plain-text ACTION_SEND pinned to the Twitter package; null for any type but "message".
		Intent twitterIntent = null;
		
		if(type.equals("message")) {
			twitterIntent = new Intent(android.content.Intent.ACTION_SEND);
			twitterIntent.setPackage(TWITTER_PACKAGENAME);
			twitterIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			twitterIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			twitterIntent.setType("text/plain");
		}
		
		return twitterIntent;
	}
	
	/**
	 * Get intent to google plus app
	 * 
	 * @param type share type
	 * @param subject content subject
	 * @param message content message
	 * @return google plus app intent
	 */
	private static Intent getGooglePlusShareIntent(String type, String subject, String message) {
		// Plain-text ACTION_SEND pinned to the Google Plus package; null for any type but
		// "message".
		Intent googlePlusIntent = null;
		
		if(type.equals("message")) {
			googlePlusIntent = new Intent(android.content.Intent.ACTION_SEND);
			googlePlusIntent.setPackage(GOOGLE_PLUS_PACKAGENAME);
			googlePlusIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			googlePlusIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			googlePlusIntent.setType("text/plain");
		}
		
		return googlePlusIntent;
	}
	
	/**
	 * Get other intent
	 * 
	 * @param type share type
	 * @param subject content subject
	 * @param message content message
	 * @return intent to normal sharing
	 */
	private static Intent getOtherShareIntent(String type, String subject, String message) {
		// The same text intent with no package set, so any app that takes text/plain can handle it
		// through the chooser.
		Intent otherIntent = null;
		
		if(type.equals("message")) {
			otherIntent = new Intent(android.content.Intent.ACTION_SEND);
			otherIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			otherIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			otherIntent.setType("text/plain");
		}
		
		return otherIntent;
	}
}
