/*
 * Consumes one purchase on a background thread: the token given as the first execute argument goes
 * to the billing service, and the callback receives true on the UI thread only when the service
 * answers 0, and false for any other answer or any exception.
 */
package com.elrenix.devsdk;

import android.os.AsyncTask;

class ConsumePurchaseTask extends AsyncTask<Object, Integer, Boolean> {
	 Callback callback = null;
	 
	public ConsumePurchaseTask(Callback callback)
	{
		this.callback=callback;
	}
	  
	  @Override
	  protected Boolean doInBackground(Object... object) {
		  
		 Boolean success=false;  
		  
		 try
		 {
		 String token=(String)object[0];
		 
		 Log.v("Consume with token: "+token);
		 int response = GoogleBillingController.mService.consumePurchase(3, LSDevSDK.packageName, token);
		 
		 if(response==0)
		 {
			 success = true;
		 }
		 }
		 catch(Exception e)
		 {
			 success=false;
		 }
		     
	     return success;
	  }

	  @Override 
	  protected void onPostExecute(Boolean success) { 
		  Log.v("Consume: "+(success?"true":"false"));
	      callback.onFinished(success); 
	  }
	}
