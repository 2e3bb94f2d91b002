/*
 * Connects a Unity game to Android services through an activity that Unity code drives with static
 * calls. Most static entry points post their work to the UI thread with runOnUiThread and report
 * back through UnityPlayer.UnitySendMessage to a named game object and method. Multi-field results
 * are packed into one string, with "<sp>" between fields, "<end>" after each record, or commas.
 * The static _instance set in onCreate gives static methods the activity's fields. The activity
 * also routes its lifecycle events to LSDevSDK, sets and cancels AlarmManager alarms, and handles
 * the GoogleApiClient connection and people-query callbacks.
 */
package com.ixvalia.androidplugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.elrenix.devsdk.AlertMessage;
import com.elrenix.devsdk.GetItemsDetailCallback;
import com.elrenix.devsdk.GetSubscriptionItemsStatusCallback;
import com.elrenix.devsdk.GoogleBillingItem;
import com.elrenix.devsdk.GoogleBillingSubscriptionItemStatus;
import com.elrenix.devsdk.LSDevSDK;
import com.elrenix.devsdk.LSDevSDKListener;
import com.elrenix.devsdk.LoginCallback;
import com.elrenix.devsdk.PurchaseCallback;
import com.elrenix.devsdk.SubscribeCallback;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

public class Plugin extends UnityPlayerActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<People.LoadPeopleResult> {
	
	/**
	 * Gates every System.out trace in this class. SetDebug changes it and also switches LSDevSDK's
	 * debug mode.
	 */
	public static boolean DEBUG_LOG = true;
	/**
	 * Read by InitOfferWall, which starts remote logging right after init when this is true.
	 * SetRemoteDebug sets it and starts or stops logging at once.
	 */
	public static boolean DEBUG_REMOTE_LOG = false;
	/**
	 * Request code used by the notification overloads that take no notifyID. onCreate cancels any
	 * alarm still pending under it.
	 */
	private static final int ALARM_NOTIFICATION_ID = 1000;
	/**
	 * Possible values of the language field. LANGUAGE_ZH_TW maps to "zh" for LSDevSDK, and every
	 * other value maps to "en".
	 */
	private static final int LANGUAGE_ZH_TW = 0;
	private static final int LANGUAGE_EN_US = 1;
	/**
	 * Set in onCreate and returned by Instance(). Static methods reach the instance fields through
	 * it, so it is null until the activity has been created.
	 */
	private static Plugin _instance = null;
	/**
	 * Read once in onCreate. GetIMEI turns a null value into "".
	 */
	private String IMEIValue;
	/**
	 * Written by CurrencyUpdate and read by the offer-wall listeners' getCoin. Being static, each
	 * SDK query sees the latest value, not the value at listener creation.
	 */
	static long currency;
	/**
	 * Written by WinRateUpdate and read by the listeners' getWinRate.
	 */
	static double winRate;
	int language;
	/**
	 * Created by the first LoadInterstitialAd call and reused after that. Later loads only swap
	 * the listener and request a new ad.
	 */
	InterstitialAd interstitial = null;
	/**
	 * Holds the alert from the most recent GetLobbyPopupMessage query, or null if the SDK returned
	 * none. ConfirmLobbyPopupMessage finishes this alert's callback.
	 */
	private static AlertMessage alertMessageStamp;
	
	// Google SIGN IN:
	private GoogleApiClient googleApiClient = null;
	/**
	 * Tags the resolution activity started in onConnectionFailed, so onActivityResult can tell its
	 * result apart.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	/**
	 * Also serves as the "query end" target for QueryGooglePlusFriends and QueryGooglePlusGuests,
	 * because onResult sends to this field. A query therefore overwrites the login success
	 * callback.
	 */
	private String callbackOnLoginSuccess;
	private String callbackOnLoginFailed;
	/**
	 * Target object for every GoogleApiClient callback and people-query result. The last login or
	 * query call sets it.
	 */
	private String gameObjectName;

	
	static Plugin Instance(){
		return _instance;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Load the AsyncTask class early on the main thread.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        // Must come before CancelNotification below, which uses Instance() as the PendingIntent
        // context.
        _instance = this;
        language = LANGUAGE_ZH_TW;
        
        // The device id is read once here and cached for GetIMEI.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        IMEIValue = telephonyManager.getDeviceId();
        System.out.println("IMEI = " + IMEIValue);
        
        // Clears any alarm left under the default notification id when the activity starts.
        CancelNotification();
    }
	
	@Override
    protected void onResume(){
		super.onResume();
		// Both LSDevSDK resume hooks run after the platform's onResume, as the matching hooks do
		// in onStart, onPause and onStop.
		LSDevSDK.onResume(this);
		LSDevSDK.onActivityResume(this);
		// SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists from API level 19, so older devices keep their
		// normal system bars.
		if(Build.VERSION.SDK_INT >= 19){          
			findViewById(android.R.id.content)
			.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		return;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LSDevSDK.onStart(this);
		LSDevSDK.onActivityStart(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		LSDevSDK.onPause(this);
		LSDevSDK.onActivityPause(this);
		return;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LSDevSDK.onStop(this);
		LSDevSDK.onActivityStop(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The activity receives whatever configuration LSDevSDK.getNewConfiguration returns, not
		// the raw newConfig.
		super.onConfigurationChanged(LSDevSDK.getNewConfiguration(this, newConfig));
	}
	
	public static void SetDebug(final boolean debug) {
		DEBUG_LOG = debug;
		LSDevSDK.setDebugMode(debug);
	}
	
	public static void SetRemoteDebug(final boolean debug) {
		DEBUG_REMOTE_LOG = debug;
		if(debug) {
			LSDevSDK.startRemoteLogging(UnityPlayer.currentActivity);
		}
		else {
			LSDevSDK.stopRemoteLogging(UnityPlayer.currentActivity);
		}
	}
	
	/**
	 * Matching is exact and case-sensitive. For example, "ZH_TW" or "ja" logs a message and leaves
	 * language as it was. Even then the current language is pushed to LSDevSDK again on the UI
	 * thread.
	 */
	public static void SetUsingLanguage(final String language) {
		if(language.equals("zh_tw"))
			Instance().language = LANGUAGE_ZH_TW;
		else if(language.equals("en_us"))
			Instance().language = LANGUAGE_EN_US;
		else {
			if(Plugin.DEBUG_LOG) {
				System.out.println("[Plugin] SetUsingLanguage " + language + " is not support language!");
			}
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LSDevSDK.setLang(UnityPlayer.currentActivity, Instance().language == LANGUAGE_ZH_TW ? "zh" : "en");
			}
		});
	}

	/**
	 * Returns "" when the package lookup throws or the package has no versionName.
	 */
	public static String GetVersionName() {
		String versionName = "";
		PackageManager pkgMgr = UnityPlayer.currentActivity.getPackageManager();
		try {
			PackageInfo pi = pkgMgr.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			versionName = (pi.versionName == null)? "" : pi.versionName;
		}
		catch (Exception e) {
			if(Plugin.DEBUG_LOG) {
				System.out.println("[Plugin] GetVersionName Exception = " + e);
			}
		}
		return versionName;
	}
	
	/**
	 * Returns 0 when the package lookup throws.
	 */
	public static int GetVersionCode() {
		int versionCode = 0;
		PackageManager pkgMgr = UnityPlayer.currentActivity.getPackageManager();
		try {
			PackageInfo pi = pkgMgr.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			versionCode = pi.versionCode;
		}
		catch (Exception e) {
			if(Plugin.DEBUG_LOG) {
				System.out.println("[Plugin] GetVersionCode Exception = " + e);
			}
		}
		return versionCode;
	}
	
	public static String GetPackageName() {
		return UnityPlayer.currentActivity.getPackageName();
	}
	
	/**
	 * Returns the application label resolved through the package manager, such as a localized app
	 * name.
	 */
	public static String GetAppName(){
		return UnityPlayer.currentActivity.getApplicationInfo().loadLabel(
				UnityPlayer.currentActivity.getPackageManager()).toString();
	}
	
	/**
	 * Returns "" both before onCreate has run and when no device id was available.
	 */
	public static String GetIMEI() {
		if(Instance() == null || Instance().IMEIValue == null)
			return "";
		return Instance().IMEIValue;
	}
	
	/**
	 * A package counts as installed when getPackageInfo returns without NameNotFoundException. Any
	 * other exception propagates to the caller.
	 */
	public static boolean IsAppInstalled(String packageName) {
		PackageManager pkgMgr = UnityPlayer.currentActivity.getPackageManager();
		boolean installed = false;
		try {
			pkgMgr.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
	
	/**
	 * Schedules under ALARM_NOTIFICATION_ID, so each call replaces the previous default alarm.
	 */
	public static void ScheduleNotification(int iconID, String title, String subject, long seconds) {
		ScheduleNotification(ALARM_NOTIFICATION_ID, iconID, title, subject, seconds);
	}
	
	/**
	 * The delay is relative to wall-clock time. For example, seconds = 3600 sets the alarm at
	 * currentTimeMillis() + 3,600,000 ms, and RTC_WAKEUP wakes the device when it fires. The
	 * extras carry the notification's id, icon and texts to TimeAlarmReceiver.
	 */
	public static void ScheduleNotification(int notifyID, int iconID, String title, String subject, long seconds) {
		if(Plugin.DEBUG_LOG) {
			System.out.println("[Plugin] ScheduleNotification notifyID = " + notifyID + " iconID = " + iconID +
					" title = " + title + " subject = " + subject + " duration = " + seconds);
		}
		
		// PendingIntent matching ignores extras, so a later CancelNotification with the same
		// notifyID finds this alarm through the request code and receiver class alone. For the same
		// reason FLAG_UPDATE_CURRENT is needed to put these extras on the PendingIntent that an
		// earlier CancelNotification made.
		Intent intent = new Intent(Instance(), TimeAlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putInt("notifyID", notifyID);
		bundle.putInt("iconID", iconID);
		bundle.putCharSequence("title", title);
		bundle.putCharSequence("subject", subject);
		intent.putExtras(bundle);
		// Each notifyID is used as the request code, so different ids give independent alarms.
		// Reusing an id hands AlarmManager the same PendingIntent, which replaces that id's
		// earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(Instance(), notifyID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager) Instance().getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (seconds * 1000), pendingIntent);
		if(Plugin.DEBUG_LOG) {
			System.out.println("[Plugin] AlarmManager set end");
		}
	}
	
	public static void CancelNotification() {
		CancelNotification(ALARM_NOTIFICATION_ID);
	}
	
	/**
	 * Rebuilds a PendingIntent with the same request code and receiver class as
	 * ScheduleNotification and cancels the alarm behind it. If nothing was scheduled, cancel finds
	 * no alarm.
	 */
	public static void CancelNotification(int notifyID) {
		if(Plugin.DEBUG_LOG) {
			System.out.println("[Plugin] CancelNotification notifyID = " + notifyID);
		}
		PendingIntent pendingIntent = PendingIntent.getBroadcast(Instance(), notifyID, new Intent(Instance(), TimeAlarmReceiver.class), PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmManager = (AlarmManager)Instance().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
	
    /**
     * Passes the user id to LSDevSDK on the UI thread.
     */
    public static void SetUID(final String uid) {
    	if(Plugin.DEBUG_LOG) {
			System.out.println("[Plugin] SetUID = " + uid);
		}
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	LSDevSDK.setUid(UnityPlayer.currentActivity, uid);	
            }
    	});
    }
	
    /**
     * Initializes LSDevSDK with the language chosen at that moment. A later SetUsingLanguage
     * updates it through setLang. The listener forwards onAddCoin's amount as a decimal string to
     * callbackName_1 and setDebugMode's flag as "true" or "false" to callbackName_2. It answers
     * getCoin and getWinRate from the static currency and winRate.
     */
    public static void InitOfferWall(final String appKey, final String hashKey, 
    		final String listenerObjName, final String callbackName_1, final String callbackName_2) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			LSDevSDK.init(UnityPlayer.currentActivity, appKey, hashKey, 
    					Instance().language == LANGUAGE_ZH_TW ? "zh" : "en", new LSDevSDKListener () {
    						@Override
    						public void onAddCoin (int coin) {
    							UnityPlayer.UnitySendMessage(listenerObjName, callbackName_1, Integer.toString(coin));
    						}
    						@Override
							public void setDebugMode(boolean bool) {
									UnityPlayer.UnitySendMessage(listenerObjName, callbackName_2, Boolean.toString(bool));
    						}
    						@Override
    						public long getCoin() {
    							return currency;
    						}
    						
    						@Override
    						public double getWinRate() {
    							return winRate;
    						}
    				}
    			);
    			
    			// Remote logging starts only after init, so a SetRemoteDebug(true) made before
    			// this call takes effect here too.
    			if(DEBUG_REMOTE_LOG) {
        			LSDevSDK.startRemoteLogging(UnityPlayer.currentActivity);
        		}
    		}
        });
    }
    
    public static void ShowOfferWall() {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    				if(DEBUG_LOG) {
    					System.out.println("[Plugin] ShowOfferWall");
    				}
    				
    				LSDevSDK.showOfferWall(UnityPlayer.currentActivity);
    		}
    	});
    }
    
	/**
	 * Replaces the SDK listener with one that behaves like the one InitOfferWall installs. It lets
	 * Unity redirect coin and debug-mode events to another object or method names.
	 */
	public static void SetOfferWallListener(final String listenerObjName, final String callbackName_1, final String callbackName_2,
			final String callbackName_3, final String callbackName_4) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			LSDevSDK.setLSDevSDKListener(UnityPlayer.currentActivity, new LSDevSDKListener () {
    						@Override
    						public void onAddCoin (int coin) {
    							UnityPlayer.UnitySendMessage(listenerObjName, callbackName_1, Integer.toString(coin));
    						}
    						@Override
							public void setDebugMode(boolean bool) {
									UnityPlayer.UnitySendMessage(listenerObjName, callbackName_2, Boolean.toString(bool));
    						}
    						@Override
    						public long getCoin() {
    							return currency;
    						}
    						@Override
    						public double getWinRate() {
    							return winRate;
    						}
    				}
    			);
    		}
        });
	}
    	
    /**
     * Asks LSDevSDK to show its ad on the UI thread.
     */
    public static void ShowAd() {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    				if(DEBUG_LOG) {
    					System.out.println("[Plugin] ShowAd");
    				}
    				
    				LSDevSDK.showAd(UnityPlayer.currentActivity);
    		}
    	});
    }
    
    /**
     * Runs the query on the UI thread and sends its packed string, or "" when there is no alert,
     * to the given method.
     */
    public static void GetLobbyPopupMessage(final String listenerObjName, final String callbackName_1, final boolean bool) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			UnityPlayer.UnitySendMessage(listenerObjName, callbackName_1, GetLobbyPopupMessage(bool));
    		}
    	});
    }
	
    /**
     * Packs the alert as message<sp>positive<sp>negative<sp>type, for example
     * "Hi<sp>OK<sp>Cancel<sp>" when the type is null. Other null fields appear as "null" through
     * string concatenation. Returns "" when the SDK has no alert. As a side effect it replaces
     * alertMessageStamp.
     */
    public static String GetLobbyPopupMessage(boolean bool) {
		String text = "";
		alertMessageStamp = LSDevSDK.getAlertMessage(UnityPlayer.currentActivity, bool);
		if(alertMessageStamp != null) {
			String type = "";
			if(alertMessageStamp.getType() != null)
				type = alertMessageStamp.getType();
    
			text = alertMessageStamp.getMessage() + "<sp>" + alertMessageStamp.getPositiveButtonText() 
					+ "<sp>" + alertMessageStamp.getNegativeButtonText() + "<sp>" + type;
		}
	
		if(DEBUG_LOG) {
			System.out.println("[Plugin] GetLobbyPopupMessage = " + text);
		}
		return text;
    }
    
    /**
     * Finishes the alert stored by the last GetLobbyPopupMessage. It does nothing if that query
     * found none or never ran.
     */
    public static void ConfirmLobbyPopupMessage() {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    				if(DEBUG_LOG) {
    					System.out.println("[Plugin] ConfirmLobbyPopupMessage");
    				}
    				if(alertMessageStamp != null)
    					alertMessageStamp.getCallback().onFinished();
    		}
    	});
    }
    
    /**
     * An empty string is passed as the SDK's third argument. The callback reply is
     * result<sp>orderId<sp>productId, for example "true<sp>A1<sp>gem_pack". A null field shows as
     * "null".
     */
    public static void IABPurchase(final String listenerObjName, final String callbackName, final String productId) {
		if(DEBUG_LOG) {
			System.out.println("[Plugin] IABPurchase productId = " + productId);
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
				LSDevSDK.purchaseWithGoogleBilling(UnityPlayer.currentActivity, productId, "", new PurchaseCallback() {
					@Override
					public void onPurchase(Boolean result, String orderId, String productId) {
						if(DEBUG_LOG) {
							System.out.println("[Plugin] IABPurchase result = " + result + " orderId = " + orderId + " productId = " + productId);
						}
						String returnString = result + "<sp>" + orderId + "<sp>" + productId;
						UnityPlayer.UnitySendMessage(listenerObjName, callbackName, returnString);
					}
				});
			}
		});
	}
	
    /**
     * Copies the product ids into a list for LSDevSDK. The callback's inventory parameter shadows
     * this array.
     */
    public static void QueryIAB(final String listenerObjName, final String callbackName, final String[] inventory) {
		if(DEBUG_LOG) {
			System.out.println("[Plugin] QueryIAB inventory = " + inventory);
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
				ArrayList<String> queryList = new ArrayList<String>();
				for(int i = 0 ; i < inventory.length ; ++i)
					queryList.add(inventory[i]);
				
				LSDevSDK.getItemsDetailWithGoogleBilling(UnityPlayer.currentActivity, queryList, new GetItemsDetailCallback() {
					@Override
					public void onGetItemsDetail(ArrayList<GoogleBillingItem> inventory) {
						// Each item becomes seven <sp>-separated fields ending in "<end>": id,
						// type, price, price micros, currency code, title, description. A null or
						// empty list sends "".
						String returnString = "";
						if(inventory != null) {
							for(int i = 0 ; i < inventory.size() ; ++i) {
								returnString += inventory.get(i).getProductId() + "<sp>" 
										+ inventory.get(i).getType() + "<sp>" 
										+ inventory.get(i).getPrice() + "<sp>"
										+ inventory.get(i).getPriceAmountMicros() + "<sp>"
										+ inventory.get(i).getPriceCurrencyCode() + "<sp>"
						        		+ inventory.get(i).getTitle() + "<sp>" 
						        		+ inventory.get(i).getDescription() + "<end>";
								if(DEBUG_LOG) {
									System.out.println("[Plugin] QueryIAB Index = " + i
											+ " productId = " + inventory.get(i).getProductId()
											+ " type = " + inventory.get(i).getType()
											+ " price = " + inventory.get(i).getPrice()
											+ " price amount micros = " + inventory.get(i).getPriceAmountMicros()
											+ " price currency code = " + inventory.get(i).getPriceCurrencyCode()
											+ " title = " + inventory.get(i).getTitle()
											+ " description = " + inventory.get(i).getDescription());
								}
							}
						}
						UnityPlayer.UnitySendMessage(listenerObjName, callbackName, returnString);
					}
				});
			}
		});	
	}
    
    /**
     * The reply is result<sp>secondsToExpiration<sp>orderID<sp>productID. A null Integer or String
     * field appears as "null".
     */
    public static void Subscribe(final String listenerObjName, final String callbackName, final String productID) {
    	if(DEBUG_LOG) {
			System.out.println("[Plugin] Subscribe = ProductID = " + productID);
		}
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			LSDevSDK.subscribeWithGoogleBilling(UnityPlayer.currentActivity, productID, new SubscribeCallback() {
    				@Override
    				public void onSubscribe(Boolean result, Integer secondsToExpiration, String orderID, String productID) {
    					String returnString = "";
    					returnString += result + "<sp>" + secondsToExpiration + "<sp>" + orderID + "<sp>" + productID;
    					
    					if(DEBUG_LOG) {
							System.out.println("[Plugin] Subscribe Result = " + result + " SecondsToExpiration = " + secondsToExpiration + " OrderID = " + orderID + " ProductID = " + productID);
    					}
    					
    					UnityPlayer.UnitySendMessage(listenerObjName, callbackName, returnString);
    				}
    			});
    		}
    	});
    }
    
    /**
     * The ids are copied on the calling thread before the post, so the Runnable holds its own
     * list.
     */
    public static void QuerySubscriptionStatus(final String listenerObjName, final String callbackName, String[] items) {
    	final ArrayList<String> queryList = new ArrayList<String>();
		for(int i = 0 ; i < items.length ; ++i)
			queryList.add(items[i]);
		
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			LSDevSDK.getSubscriptionItemsStatusWithGoogleBilling(UnityPlayer.currentActivity, queryList, new GetSubscriptionItemsStatusCallback() {
    				@Override
    				public void onGetSubscriptionItemsStatus(ArrayList<GoogleBillingSubscriptionItemStatus> itemsStatus) {
    					String returnString = "";
    					// Each non-null status becomes
    					// productId<sp>isActive<sp>secondsToExpiration<end>, for example
    					// "vip<sp>true<sp>86400<end>". Null entries are skipped, and a null list
    					// sends "".
    					if(itemsStatus != null) {
    						for(int i = 0 ; i < itemsStatus.size() ; ++i) {
    							if(itemsStatus.get(i) != null) {
    								returnString += itemsStatus.get(i).getProductId() + "<sp>" 
    										+ itemsStatus.get(i).isActive() + "<sp>" 
    										+ itemsStatus.get(i).getSecondsToExpiration() + "<end>";
    	
    								if(DEBUG_LOG) {
    									System.out.println("[Plugin] QuerySubscriptionStatus Index = " + i
    											+ " productId = " + itemsStatus.get(i).getProductId()
    											+ " is Active = " + itemsStatus.get(i).isActive()
    											+ " Expiration = " + itemsStatus.get(i).getSecondsToExpiration());
    								}
    							}	
    						}
    					}
    					UnityPlayer.UnitySendMessage(listenerObjName, callbackName, returnString);
    				}
    			});
    		}
    	});
    }
    
    /**
     * Uses LSDevSDK's string-keyed notification tasks, which are separate from the AlarmManager
     * alarms that the int-id ScheduleNotification sets.
     */
    public static void RegisterNotification(final String id, final String icon, final String title, final String message, final int delay, final int repeatInterval) {
		if(DEBUG_LOG) {
			System.out.println("[Plugin] RegisterNotification = ID = " + id + " Icon Name = "
								+ icon + " Title = " + title + " Message = " 
								+ message + " Delay = " + delay + " RepeatInterval = " + repeatInterval);
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
				LSDevSDK.addNotificationTask(UnityPlayer.currentActivity, id, icon, title, message, delay, repeatInterval);
    		}
    	});
	}
	
	/**
	 * Removes only the LSDevSDK task with this string id. Int-id alarms are cancelled by the other
	 * overloads.
	 */
	public static void CancelNotification(final String id) {
		if(DEBUG_LOG) {
			System.out.println("[Plugin] CancelNotification = ID = " + id);
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
				LSDevSDK.removeNotificationTask(UnityPlayer.currentActivity, id);
    		}
    	});
	}
	
	/**
	 * LinkedHashMap keeps the fields in Name, Coin, Gem order for contactCS. The initializer block
	 * makes an anonymous serializable subclass, which is why it declares serialVersionUID.
	 */
	public static void Support(final String name, final String coin, final String gem){
		if(DEBUG_LOG) {
			System.out.println("[Plugin] Support = Name = " + name + " Coin = "
								+ coin + " Gem = " + gem);
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
				LSDevSDK.contactCS(UnityPlayer.currentActivity, new LinkedHashMap<String, String>(){
					private static final long serialVersionUID = 1L;
					{
						put("Name", name);
						put("Coin", coin);
						put("Gem", gem);
					}
				});
    		}
    	});
	}
	
	public static void CurrencyUpdate(final String _currency) {
		if(DEBUG_LOG) {
			System.out.println("[Plugin] CurrencyUpDate = Currency = "
								+ _currency);
		}
		// Long.parseLong throws NumberFormatException for non-integer text, for example "12.5",
		// and currency then keeps its old value.
		currency = Long.parseLong(_currency);
	}
	
	public static void WinRateUpdate(final String _winRate) {
		if(DEBUG_LOG) {
			System.out.println("[Plugin] WinRateDate = Win Rate = "
								+ _winRate);
		}
		// Double.parseDouble throws NumberFormatException for unparsable text, and winRate then
		// keeps its old value.
		winRate = Double.parseDouble(_winRate);
	}
	
	/**
	 * The ad unit id is set only when the interstitial is first created, so later calls keep the
	 * first publisherID. Each call installs a new listener, so the latest callback names receive
	 * loaded, closed and failed events. All three send "nothing" as the message.
	 */
	public static void LoadInterstitialAd(final String publisherID, final String gameObjectName,
			final String callbackOnLoaded, final String callbackOnFailedToLoad, final String callbackOnClosed) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
				if(Instance().interstitial == null) {
					Instance().interstitial = new InterstitialAd(UnityPlayer.currentActivity);
					Instance().interstitial.setAdUnitId(publisherID);
				}
				
				AdRequest adRequest = new AdRequest.Builder().build();
				Instance().interstitial.setAdListener(new AdListener() {
					@Override
				    public void onAdLoaded() {
						UnityPlayer.UnitySendMessage(gameObjectName, callbackOnLoaded, "nothing");
				    }
					
					@Override
					public void onAdClosed() {
						UnityPlayer.UnitySendMessage(gameObjectName, callbackOnClosed, "nothing");
					}
					
					@Override
					public void onAdFailedToLoad(int errorCode) {
						if(DEBUG_LOG) {
							System.out.println("[Plugin] LoadInterstitialAd failed errorCode = " + errorCode);
						}
						UnityPlayer.UnitySendMessage(gameObjectName, callbackOnFailedToLoad, "nothing");
					}
				});
				Instance().interstitial.loadAd(adRequest);
    		}
    	});
	}
	
	/**
	 * Shows the ad only when one has finished loading. Otherwise the call does nothing and sends
	 * no callback.
	 */
	public static void DisplayInterstitial() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
				if(Instance().interstitial != null && Instance().interstitial.isLoaded())
					Instance().interstitial.show();
    		}
    	});
	}
	
    /**
     * Success needs both isLogin and a non-null playerID. It sends "id,name,url", with a null URL
     * replaced by "". Every other outcome sends "" to onLoginFailed.
     */
    public static void LoginGPGS(final String gameObjectName,
			final String onLoginSuccess, final String onLoginFailed) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
				LSDevSDK.loginGoogleGame(UnityPlayer.currentActivity, new LoginCallback() {
					
					@Override
					public void onLogin(boolean isLogin, String playerID,
							String playerName, String playerURL, String token) {
						if(isLogin && playerID != null)
			    		{
			    			if(DEBUG_LOG) {
								System.out.println("[Plugin] LoginGPGS(): success playerID = "
										+ playerID +
										" playerName = " + playerName +
										" playerAvaterURL = " + playerURL);
							}
			    			UnityPlayer.UnitySendMessage(gameObjectName, onLoginSuccess,
			    					playerID + "," + playerName + "," + (playerURL == null ? "" : playerURL));
			    		}
			    		else
			    		{
			    			UnityPlayer.UnitySendMessage(gameObjectName, onLoginFailed, "");
			    		}
					}
				});
    		}
    	});
	}
	
	public static void LogoutGPGS() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
				LSDevSDK.logoutGoogleGame(UnityPlayer.currentActivity);
    		}
    	});
	}
	
	/**
	 * Runs on the calling thread, not posted to the UI thread.
	 */
	public static boolean IsLoginGPGS() {
		return LSDevSDK.isGoogleGameConnected(UnityPlayer.currentActivity);
	}
	
	public static void GPGSReportProgress(final String achievementID) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
				LSDevSDK.unlockGoogleGameAchievement(UnityPlayer.currentActivity, achievementID);
    		}
    	});
	}
	
	public static void GPGSReportScore(final String leaderboardID, final long score) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
				LSDevSDK.submitScoreToGoogleGame(UnityPlayer.currentActivity, leaderboardID, score);
    		}
    	});
	}
	
	/**
	 * The client is built once, with this activity as both its connection callbacks and its
	 * failure listener. The callback target is stored before connect(), so onConnected,
	 * onConnectionSuspended or onConnectionFailed report to it.
	 */
	public static void LoginGooglePlus(final String gameObjectName,
			final String onLoginSuccess, final String onLoginFailed) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
				if(Instance().googleApiClient == null) {
					Instance().googleApiClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity, Instance(), Instance()).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();
				}
				Instance().gameObjectName = gameObjectName;
				Instance().callbackOnLoginSuccess = onLoginSuccess;
				Instance().callbackOnLoginFailed = onLoginFailed;
				Instance().googleApiClient.connect();
    		}
    	});
	}
	
	/**
	 * Only disconnects. The client object stays, so a later LoginGooglePlus reconnects it instead
	 * of building a new one.
	 */
	public static void LogoutGooglePlus() {
		if(Instance().googleApiClient != null)
		{
			Instance().googleApiClient.disconnect();
		}
	}
	
	public static boolean IsLoginGooglePlus() {
		if(Instance().googleApiClient != null && Instance().googleApiClient.isConnected())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns null when no client exists or the People API yields no current person.
	 */
	public static String GetGooglePlusID() {
		String ret = null;
		if(Instance().googleApiClient != null)
		{
			Person currentUser = Plus.PeopleApi.getCurrentPerson(Instance().googleApiClient);
			if(currentUser == null) 
			{
				if(DEBUG_LOG) {
					System.out.println("[Plugin] GetGooglePlusID(): currentUser is null");
				}
			}
			else
			{
				ret = currentUser.getId();
			}
		}
		return ret;
	}
	
	public static String GetGooglePlusDisplayName() {
		String ret = null;
		if(Instance().googleApiClient != null)
		{
			Person currentUser = Plus.PeopleApi.getCurrentPerson(Instance().googleApiClient);
			if(currentUser == null) 
			{
				if(DEBUG_LOG) {
					System.out.println("[Plugin] GetGooglePlusDisplayName(): currentUser is null");
				}
			}
			else
			{
				ret = currentUser.getDisplayName();
			}
		}
		return ret;
	}
	
	public static String GetGooglePlusImageUrl() {
		String ret = null;
		if(Instance().googleApiClient != null)
		{
			Person currentUser = Plus.PeopleApi.getCurrentPerson(Instance().googleApiClient);
			if(currentUser == null) 
			{
				if(DEBUG_LOG) {
					System.out.println("[Plugin] GetGooglePlusImageUrl(): currentUser is null");
				}
			}
			else
			{
				// Returns null when the person has no image.
				ret = currentUser.getImage() == null ? null : currentUser.getImage().getUrl();
			}
		}
		return ret;
	}
	
	/**
	 * Stores onQueryEnd where onResult reads it, then loads visible people with a 5-second timeout
	 * on the callback. With no client, or if starting the load throws, "" is sent at once.
	 */
	public static void QueryGooglePlusFriends(final String gameObjectName, final String onQueryEnd) {
		if(DEBUG_LOG) {
			System.out.println("[Plugin] QueryGooglePlusFriends");
		}
		Instance().gameObjectName = gameObjectName;
		Instance().callbackOnLoginSuccess = onQueryEnd;
		
		if(Instance().googleApiClient == null) 
		{
			if(DEBUG_LOG) {
				System.out.println("[Plugin] googleApiClient == null");
			}
			UnityPlayer.UnitySendMessage(gameObjectName, onQueryEnd, "");
		}
		else
		{
			try
			{
				// The callback is cleared and then set to this activity, whose onResult formats
				// and delivers the result.
				PendingResult<People.LoadPeopleResult> loadPeopleResult = Plus.PeopleApi.loadVisible(Instance().googleApiClient, null); 
				loadPeopleResult.setResultCallback(null);
				loadPeopleResult.setResultCallback(Instance(), 5, TimeUnit.SECONDS);
			}
			catch(Exception e)
			{
				if(DEBUG_LOG) {
					System.out.println("[Plugin] Query Exception = " + e);
				}
				UnityPlayer.UnitySendMessage(gameObjectName, onQueryEnd, "");
			}
		}
	}
	
	/**
	 * Keeps only trimmed, non-null ids that pass the length and isNumeric checks below, for
	 * example " 123456789012345678901 ". Ids that fail are dropped without notice. Unlike the
	 * friends query, the callback here has no timeout.
	 */
	public static void QueryGooglePlusGuests(final String ids[], final String gameObjectName, final String onQueryEnd) {
		if(DEBUG_LOG) {
			System.out.println("[Plugin] QueryGooglePlusGuests");
		}
		Instance().gameObjectName = gameObjectName;
		Instance().callbackOnLoginSuccess = onQueryEnd;
		
		if(Instance().googleApiClient == null) 
		{
			if(DEBUG_LOG) {
				System.out.println("[Plugin] googleApiClient == null");
			}
			UnityPlayer.UnitySendMessage(gameObjectName, onQueryEnd, "");
		}
		else
		{
			try
			{
				ArrayList<String> filter = new ArrayList<String>();
				for(int i = 0 ; i < ids.length ; ++i)
				{
					// Filter id content
					if(ids[i] != null)
					{
						String temp = ids[i].trim();
						if(temp.length() == 21 && isNumeric(temp))  // All google plus guest id are 21 numbers
						{
							filter.add(temp);
						}
					}
				}
				
				if(DEBUG_LOG) {
					System.out.println("[Plugin] filter list:");
					for(int i = 0 ; i < filter.size() ; ++i)
					{
						System.out.println("[Plugin] filter[" + i + "] = " + filter.get(i));
					}
				}
				
				PendingResult<People.LoadPeopleResult> result = Plus.PeopleApi.load(Instance().googleApiClient, filter); 
				result.setResultCallback(null);
				result.setResultCallback(Instance());
			}
			catch(Exception e)
			{
				if(DEBUG_LOG) {
					System.out.println("[Plugin] Query Exception = " + e);
				}
				UnityPlayer.UnitySendMessage(gameObjectName, onQueryEnd, "");
			}
		}
	}
	
	/**
	 * Any text that Double.parseDouble accepts counts as numeric, so a decimal point or sign also
	 * passes. Other text returns false.
	 */
	private static boolean isNumeric(String str)
	{
	  boolean ret; 
	  try
	  {
	    Double.parseDouble(str);
	    ret = true;
	  }
	  catch(NumberFormatException e)
	  {
	    ret = false;
	  }
	  return ret;
	}
	
	// ----------------GoogleApiClient callbacks---------------------------
	@Override
	public void onConnected(Bundle arg0) {
		
		if(DEBUG_LOG) {
			System.out.println("[Plugin] onConnected");
		}
		
		// Reports a completed Google+ connection to the stored success callback with "nothing".
		UnityPlayer.UnitySendMessage(gameObjectName, callbackOnLoginSuccess, "nothing");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
		if(DEBUG_LOG) {
			System.out.println("[Plugin] onConnectionSuspended cause = " + cause);
		}
		
		// A suspended connection is reported through the failure callback.
		UnityPlayer.UnitySendMessage(gameObjectName, callbackOnLoginFailed, "nothing");
	
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if(DEBUG_LOG) {
			System.out.println("[Plugin] onConnectionFailed hasResolution = " + result.hasResolution());
		}
		
		// With a resolution, a system activity is started whose outcome arrives in
		// onActivityResult under REQUEST_CODE_RESOLVE_ERR. If starting it throws, connect() is
		// retried. Without a resolution, failure is reported at once.
		if(result.hasResolution()) {
	        try {
	            result.startResolutionForResult(UnityPlayer.currentActivity, REQUEST_CODE_RESOLVE_ERR);
	        } catch (Exception e) {
	        	if(DEBUG_LOG) {
					System.out.println("[Plugin] onConnectionFailed Exception = " + e);
				}
	            Instance().googleApiClient.connect();
	        }
	    } else {
	    	UnityPlayer.UnitySendMessage(gameObjectName, callbackOnLoginFailed, "nothing");
	    }
	}
	
	@Override
	public void onResult(People.LoadPeopleResult peopleData) {
		if(DEBUG_LOG) {
			System.out.println("[Plugin] People.LoadPeopleResult onResult");
		}
		
		// Builds one flat comma list with three fields per person. For example, two people give
		// "1,Ann,u1,2,Bo," when the second has no image. isFirst puts commas only between people.
		boolean isFirst = true;
		String queryResult = "";
		if(peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) 
		{
			PersonBuffer personBuffer = peopleData.getPersonBuffer();
			try {
				int count = personBuffer.getCount();
				for (int i = 0; i < count; i++) {
					Person currentPerson = personBuffer.get(i);
					if(isFirst)
					{
						isFirst = false;
					}
					else
					{
						queryResult += ",";
					}
					queryResult += currentPerson.getId() + "," + currentPerson.getDisplayName() + "," + (currentPerson.getImage() == null ? "" : currentPerson.getImage().getUrl());
				}
			} finally {
				// The buffer is closed in finally, so it is released even if reading a person
				// throws.
				personBuffer.close();
			}
		}
		else
		{
			if(DEBUG_LOG) {
				System.out.println("[Plugin] result.getStatus() = " + peopleData.getStatus());
			}
		}
		
		if(DEBUG_LOG) {
			System.out.println("[Plugin] query list = " + queryResult);
		}
		// Sent on every path, including a failed status, which delivers "".
		UnityPlayer.UnitySendMessage(gameObjectName, callbackOnLoginSuccess, queryResult);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(DEBUG_LOG) {
			System.out.println("[Plugin] onActivityResult requestCode = " + requestCode + " responseCode = " + resultCode);
		}
		
		// Only an OK result for the resolution request reconnects. Every other request code or
		// result reports login failure.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
			// Falls back to this object's own client when the static instance is null, and
			// otherwise reconnects the client of the instance.
			if(Instance() == null && googleApiClient != null)
			{
				googleApiClient.connect();
			}
			else if(Instance() != null && Instance().googleApiClient != null)
			{
				Instance().googleApiClient.connect();
			}
			else
			{
				if(DEBUG_LOG) {
					System.out.println("[Plugin] onActivityResult googleApiClient = null!! THIS is Impossible");
				}
				UnityPlayer.UnitySendMessage(gameObjectName, callbackOnLoginFailed, "nothing");
			}
		}
		else
		{
			if(DEBUG_LOG) {
				System.out.println("[Plugin] onActivityResult callbackOnLoginFailed");
			}
			UnityPlayer.UnitySendMessage(gameObjectName, callbackOnLoginFailed, "nothing");
		}
	}
	// -------------------------------------------------------------------------------------------
	
}
