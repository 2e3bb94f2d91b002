/*
 * Wraps a single Google Analytics tracker kept in static state. init creates and configures it
 * once, and every other method does nothing until init has run. A purchase is reported as a
 * transaction hit plus an item hit that share one transaction id, both in HKD. The start and stop
 * hooks forward activity lifecycle events to the analytics instance.
 */
package com.elrenix.devsdk;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsController {
	
	private static boolean isInit=false;
	private static Tracker tracker=null;
	
	/**
	 * Returns true only on the first call, and later calls keep the first tracker id and return
	 * false. A uid already stored on LSDevSDK is applied here because isInit is set just before,
	 * and setUid ignores calls made before that.
	 */
	public static boolean init(Activity activity,String analyticsTrackerId)
	{
		if(!isInit)
		{
			isInit=true;
			GoogleAnalytics.getInstance(activity).setLocalDispatchPeriod(5);
			GoogleAnalytics.getInstance(activity).enableAutoActivityReports(activity.getApplication());
			tracker=GoogleAnalytics.getInstance(activity).newTracker(analyticsTrackerId);
			tracker.enableAdvertisingIdCollection(true);
			tracker.enableAutoActivityTracking(true);
			tracker.enableExceptionReporting(true);
			if(LSDevSDK.isUidSet)
			{
				GoogleAnalyticsController.setUid(LSDevSDK.uid);
			}
			Log.v("GOOGLE ANALYTICS V6 INIT: "+analyticsTrackerId);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	static void setUid(String uid)
	{
		if(isInit)
		{
			tracker.set("&uid", uid);
		}
	}
	
	static void sendTransactionRecord(Activity activity,String transaction,String billingChannel,Double price)
	{
		if(isInit)
		{
			tracker.send(new HitBuilders.TransactionBuilder()
	        	.setTransactionId(transaction)
	        	.setAffiliation(billingChannel)
	        	.setRevenue(price)
	        	.setTax(0.0)
	        	.setShipping(0.0)
	        	.setCurrencyCode("HKD")
	        	.build());
		}
	}
	
	static void sendGoogleItemRecord(Activity activity,String transactionId,String itemName,String productId,Double price)
	{
		if(isInit)
		{
			tracker.send(new HitBuilders.ItemBuilder()
			    .setTransactionId(transactionId)
			    .setName(itemName)
			    .setSku(productId)
			    .setPrice(price)
			    .setQuantity(1)
			    .setCurrencyCode("HKD")
			    .build());
		}
	}
	
	static void onStop(Activity activity)
	{
		if(isInit)
		{
			GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
		}
	}
	
	static void onStart(Activity activity)
	{
		if(isInit)
		{
			GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
		}
	}

}
