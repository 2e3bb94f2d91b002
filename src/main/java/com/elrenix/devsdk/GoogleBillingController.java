/*
 * Drives Google Play in-app billing through an IInAppBillingService binding held in static state.
 * init binds once and the connection rebinds itself after a disconnect. The billing operations
 * check isAvailable first and report failure to their callback at once when no service is bound.
 * Item details, owned purchases and consumption run in AsyncTasks, so the service calls happen off
 * the UI thread and the results arrive back on it. purchase and subscribe store their callback in
 * a static field and start a separate activity with the buy intent, and purchase first consumes
 * any owned copy of the product.
 */
package com.elrenix.devsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingController {

	/**
	 * Set by init and cleared by onDestroy, and isAvailable requires it together with a non-null
	 * mService.
	 */
	private static boolean isInit=false;
	
	/**
	 * onDestroy clears this so that a disconnect after teardown does not rebind, and init sets it
	 * again.
	 */
	private static boolean autoConnect=true;
	
	/**
	 * Calls made while already initialised do nothing. After onDestroy, a call turns autoConnect
	 * back on and binds again through LSDevSDK.rootActivity.
	 */
	public static void init(Activity activity)
	{
		if(!isInit)
		{
			isInit=true;
			autoConnect=true;
			connect();
		}
	}
	
	/**
	 * Each call creates a new ServiceConnection and stores it in mServiceConn, so onDestroy
	 * unbinds the most recent one. setPackage limits the bind intent to the Play Store package.
	 */
	private static void connect()
	{
		Log.v("GoogleBillingController: Connect");
		// On disconnect, mService is dropped and the old binding is replaced by a new one unless
		// autoConnect is cleared.
		mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            	Log.v("onServiceDisconnected");
            	mService = null;
            	if(autoConnect)
            	{
            		LSDevSDK.rootActivity.unbindService(this);
            		connect();
            	}
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            	Log.v("onServiceConnected");
            	// Until this runs mService stays null and isAvailable returns false, so billing
            	// calls made right after init fail instead of waiting for the connection.
            	mService = IInAppBillingService.Stub.asInterface(service);
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        LSDevSDK.rootActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	private static boolean isAvailable()
	{
		if(!isInit)
		{
			return false;
		}
		
		if(mService==null)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * ConsumePurchaseTask also reads this field directly. It is set only on connect and set to
	 * null on disconnect or in onDestroy.
	 */
	static IInAppBillingService mService;
	private static ServiceConnection mServiceConn;
	
	/**
	 * Each purchase or subscribe call overwrites its field, and GoogleBillingPurchaseActivity
	 * reports its result through purchaseCallback.
	 */
	static PurchaseCallback purchaseCallback;
	static SubscribeCallback subscribeCallback;
	
	/**
	 * Looks up store listings for the given product ids. The callback receives null when no
	 * service is bound, when the response code is not 0, or on any exception. Otherwise it
	 * receives one GoogleBillingItem per DETAILS_LIST entry.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void getItemsDetail(final Activity activity,final ArrayList<String> items,final GetItemsDetailCallback callback)
	{
		Log.v("GoogleBillingController: getItemsDetail");
		
		if(!isAvailable())
		{
			callback.onFinished(new Object[]{null});
			return;
		}
		
		for(int i=0;i<items.size();i++)
		{
			Log.v(items.get(i));
		}
		
		// Delivers its result to its own callback field, and the id list arrives as the first
		// execute argument.
		class MyAsyncTask extends AsyncTask<Object, Integer, ArrayList<GoogleBillingItem>> {
			 Callback callback = null;
			 
			public MyAsyncTask(Callback callback)
			{
				this.callback=callback;
			}
		  
			  @SuppressWarnings("unchecked")
			  @Override
			  protected ArrayList<GoogleBillingItem> doInBackground(Object... object) {
			    
			     ArrayList<String> storedItems=(ArrayList<String>)object[0];
			     ArrayList<GoogleBillingItem> itemsDetail=null;
			     
			     Bundle querySkus = new Bundle();
			     querySkus.putStringArrayList("ITEM_ID_LIST", storedItems);
				
			     Bundle skuDetails;
			     int response;
			     try {
			    	 skuDetails = mService.getSkuDetails(3, LSDevSDK.packageName, "inapp", querySkus);
			    	 
			    	 response = skuDetails.getInt("RESPONSE_CODE");
			    	 
				    	// Only response 0 builds a list, and any other code leaves itemsDetail
				    	// null. For example, two entries in DETAILS_LIST give a list of two
				    	// GoogleBillingItem objects in the same order.
				    	if (response == 0) {
				    		
				    			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				    			
				    			itemsDetail = new ArrayList<GoogleBillingItem>();
				    			JSONObject object1;
				    			
				    			// If any entry lacks one of these fields, getString throws and the
				    			// catch below discards the whole list, not just that entry.
				    			for (String thisResponse : responseList) {
				    			  object1 = new JSONObject(thisResponse);
				    			  String productId = object1.getString("productId");
				    			  String type = object1.getString("type");
				    			  String price = object1.getString("price");
				    			  String priceAmountMicros = object1.getString("price_amount_micros");
				    			  String priceCurrencyCode = object1.getString("price_currency_code");
				    			  String title = object1.getString("title");
				    			  String description = object1.getString("description");
				    			  
				    			  GoogleBillingItem googleBillingItem = new GoogleBillingItem(productId, type, price,
				    					  priceAmountMicros, priceCurrencyCode, title, description);
				    			  
				    			  itemsDetail.add(googleBillingItem);
				    			}
				    		
				    	}
			     } catch (Exception e) {
			    	 itemsDetail=null;
			     }
			     
			     
			     return itemsDetail;
			  }

			  @Override 
			  protected void onPostExecute(ArrayList<GoogleBillingItem> itemsDetail) { 
				  Log.v("getItemsDetail callback");
			      callback.onFinished(itemsDetail); 
			  }
			}
		
		
		MyAsyncTask myAsyncTask = new MyAsyncTask(callback);
    	// On Honeycomb and later the task runs on the thread pool, so it does not queue behind
    	// other AsyncTasks on the serial executor. Older versions use execute.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	{
    		myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items);
    	}
    	else
    	{
    		myAsyncTask.execute(items);
    	}
		
		
	}
	
	/**
	 * Only "inapp" and "subs" are accepted. Any other type, or an unbound service, gives the
	 * callback null at once on the calling thread, and no task is started.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void getPurchasedItems(final Activity activity,final String type,final GetPurchasedItemsCallback callback)
	{
		Log.v("GoogleBillingController: getPurchasedItems");
		
		if(!type.equals("inapp")&&!type.equals("subs"))
		{
			callback.onFinished(new Object[]{null});
			return;
		}
		
		if(!isAvailable())
		{
			callback.onFinished(new Object[]{null});
			return;
		}
		
		class MyAsyncTask extends AsyncTask<Object, Integer, ArrayList<JSONObject>> {
			 Callback callback = null;
			 
			public MyAsyncTask(Callback callback)
			{
				this.callback=callback;
			}
		  
			  @Override
			  protected ArrayList<JSONObject> doInBackground(Object... object) {

				  	
					ArrayList<JSONObject> jsonObjs=null;
					
					Bundle ownedItems;
					int response;
					try {
					ownedItems = mService.getPurchases(3, LSDevSDK.packageName, type, null);
						response = ownedItems.getInt("RESPONSE_CODE");
						if (response == 0) {
					   ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					   ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					   ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
					   String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
					   
					   jsonObjs = new ArrayList<JSONObject>();
					   
					   // Each purchase JSON string becomes one JSONObject, and one unparsable
					   // entry makes the whole result null through the catch.
					   for (int i = 0; i < purchaseDataList.size(); ++i) {
						    String purchaseData = purchaseDataList.get(i);
						    Log.v("purchaseDataList: "+purchaseDataList.get(i));
						    jsonObjs.add(new JSONObject(purchaseData));
					   }
						}
					} catch (Exception e) {
						jsonObjs=null;
					}
				  
					return jsonObjs;
			  }

			  @Override 
			  protected void onPostExecute(ArrayList<JSONObject> itemsDetail) { 
			      callback.onFinished(itemsDetail); 
			  }
			}
		
		
		MyAsyncTask myAsyncTask = new MyAsyncTask(callback);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	{
    		myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
    	else
    	{
    		myAsyncTask.execute();
    	}
	}
	
	/**
	 * Consumes by product id. It lists the owned in-app purchases, finds the first one whose
	 * productId matches, and hands its purchaseToken to ConsumePurchaseTask, which then reports
	 * the outcome. The callback gets false directly when no service is bound, when the purchase
	 * list is null, or when no entry matches.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void consumePurchase(final Activity activity,final String productId,final ConsumePurchaseCallback callback)
	{
		Log.v("GoogleBillingController: consumePurchase");
		
		if(!isAvailable())
		{
			callback.onFinished(false);
			return;
		}
		
		getPurchasedItems(activity,"inapp",new GetPurchasedItemsCallback(){

			@Override
			public void onGetPurchasedItems(
					ArrayList<JSONObject> itemsDetail) {
				if(itemsDetail!=null)
				{
					boolean foundProductId=false;
					for(int i=0;i<itemsDetail.size();i++)
					{
						JSONObject data=itemsDetail.get(i);
						// An entry whose productId cannot be read is skipped and the search moves
						// on to the next one.
						try {
							if(data.getString("productId").equals(productId))
							{
								foundProductId=true;
								String token=data.getString("purchaseToken");
								
								ConsumePurchaseTask myAsyncTask = new ConsumePurchaseTask(callback);
						    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						    	{
						    		myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
						    	}
						    	else
						    	{
						    		myAsyncTask.execute(token);
						    	}
						    	
						    	// Only the first matching purchase is consumed.
						    	break;
							}
							
							
						} catch (JSONException e) {
						}
					}
					
					if(!foundProductId)
					{
						callback.onFinished(false);
					}
					
					return;
				}
				
				
				callback.onFinished(false);
			}
			
		});
	}
	
	
	/**
	 * Failures before the buy flow starts are reported as (false, null, null). Once
	 * GoogleBillingPurchaseActivity is launched, that activity reports the result through
	 * purchaseCallback.
	 */
	public static void purchase(final Activity activity,final String productId,final String developerPayload,final PurchaseCallback callback)
	{
		Log.v("GoogleBillingController: purchase");
		
		if(!isAvailable())
		{
			callback.onFinished(false,null,null);
			return;
		}
		
		purchaseCallback=callback;
		
		Log.v("PURHCASE PRODUCTID: '"+productId+"'");
		
		// Consume any owned copy of the product first, then start the purchase flow
		consumePurchase(activity,productId,new ConsumePurchaseCallback(){

			@Override
			public void onConsumePurchase(Boolean success) {
				try {
					Log.v("purchase onConsumePurchase: "+(success?"true":"false"));
					Bundle buyIntentBundle = mService.getBuyIntent(3, LSDevSDK.packageName, productId, "inapp", developerPayload);
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					if(pendingIntent!=null)
					{
						// The PendingIntent travels as an extra to GoogleBillingPurchaseActivity,
						// which starts it for a result.
						Intent intent=new Intent(activity,GoogleBillingPurchaseActivity.class);
						intent.putExtra("pendingIntent", pendingIntent);
						activity.startActivity(intent);
					}
					else
					{
						Log.v("BUY_INTENT is null");
						callback.onFinished(false,null,null);
					}
				} catch (Exception e) {
					Log.v("purchase Expcetion");
					e.printStackTrace();
					callback.onFinished(false,null,null);
				}
			}
			
		});
		
		
	}
	
	/**
	 * Builds one status per id, defaulting to inactive with 0 seconds left. It then sends the ids,
	 * joined with commas, in a purchase_subscription_status request through API, so ["a","b"]
	 * becomes "a,b". It does not check the billing service. Every path, including exceptions and a
	 * false result, hands the callback this same list.
	 */
	public static void getSubscriptionItemsStatus(final Activity activity,final ArrayList<String> items,final GetSubscriptionItemsStatusCallback callback)
	{	
		final ArrayList<GoogleBillingSubscriptionItemStatus> itemsStatus=new ArrayList<GoogleBillingSubscriptionItemStatus>();
		try {
			for(int i=0;i<items.size();i++)
			{
				itemsStatus.add(new GoogleBillingSubscriptionItemStatus(items.get(i),false,0));
			}
		
			JSONObject params=new JSONObject();
			params.put("product_ids", Util.implode(",", items.toArray(new String[0])));
			
			API api=new API();
			
			api.request("purchase_subscription_status", params, new APICallback(){
	
				@Override
				public void onFinished(Object... object) {
					JSONObject data = (JSONObject)object[0];
					try {
						boolean result = data.getBoolean("result");
						String resultCode = data.getString("resultCode");
						JSONObject respData = data.getJSONObject("data");
						
						if(result)
						{
							// infos is keyed by product id, and an id missing from it keeps its
							// default status.
							JSONObject infos = respData.getJSONObject("infos");
							for(int i=0;i<itemsStatus.size();i++)
							{
								try {
									GoogleBillingSubscriptionItemStatus itemStatus = itemsStatus.get(i);
									// A missing or malformed entry leaves only that item at its
									// defaults, and the loop moves on.
									JSONObject info = infos.getJSONObject(itemStatus.getProductId());
									itemStatus.setActive(info.getBoolean("is_active"));
									itemStatus.setSecondsToExpiration(info.getInt("seconds_to_expiration"));
								} catch (JSONException e) {
								}
							}
						}
						
						callback.onFinished(itemsStatus);
						
					} catch (JSONException e) {
						callback.onFinished(itemsStatus);
					}
				}
				
			});
			
		} catch (Exception e) {
			callback.onFinished(itemsStatus);
		}
		
	}
	
	/**
	 * Unlike purchase, there is no consume step and the developer payload is empty. Failures
	 * report (false, null, null, null), and subscribeCallback is stored before
	 * GoogleBillingSubscribeActivity is launched.
	 */
	public static void subscribe(final Activity activity,final String productId,final SubscribeCallback callback)
	{
		Log.v("GoogleBillingController: subscribe");
		
		if(!isAvailable())
		{
			callback.onFinished(false,null,null,null);
			return;
		}
		
		subscribeCallback=callback;
		
		try {
			Log.v("SUBSCRIBE PRODUCTID: '"+productId+"'");
			
			Bundle buyIntentBundle = mService.getBuyIntent(3, LSDevSDK.packageName, productId, "subs", "");
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			if(pendingIntent!=null)
			{
				Intent intent=new Intent(activity,GoogleBillingSubscribeActivity.class);
				intent.putExtra("pendingIntent", pendingIntent);
				activity.startActivity(intent);
			}
			else
			{
				Log.v("BUY_INTENT is null");
				callback.onFinished(false,null,null,null);
			}
		}
		catch(Exception e)
		{
			Log.v("subscribe Expcetion");
			e.printStackTrace();
			callback.onFinished(false,null,null,null);
		}
		
		
	}
	
	public static void onDestroy(Activity activity)
	{
		// Cleared before unbinding, so a disconnect during teardown does not trigger a rebind.
		autoConnect=false;
        try
        {
            // Unbinds the binding also before it connects. An IllegalArgumentException from a
            // connection that is not registered is ignored.
            if (mServiceConn != null)
            {
                LSDevSDK.rootActivity.unbindService(mServiceConn);
            }
        }
        catch (IllegalArgumentException e)
        {
        }
        // A later init binds again, and calls until then report failure.
        mService=null;
        isInit=false;
	}
}
